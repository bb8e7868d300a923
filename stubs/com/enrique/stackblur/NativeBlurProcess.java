// A small replacement for the com.enrique.stackblur native blur, since that native library is not served
// here and cannot run on the host. Plain Java.
package com.enrique.stackblur;

import android.graphics.Bitmap;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Stack blur split into tasks: round 1 blurs bands of rows along x, round 2 bands of columns along y. */
public class NativeBlurProcess {

    /** The number of executor threads. */
    public static final int EXECUTOR_THREADS = Runtime.getRuntime().availableProcessors();

    /** The executor for the blur tasks; its threads are daemons so they never keep the process alive. */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(EXECUTOR_THREADS, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    /** Blurs, in place, band {@code index} of {@code taskCount} of the bitmap in round 1 or 2. */
    public static class NativeTask implements Callable<Void> {
        private final Bitmap bitmap;
        private final int radius;
        private final int taskCount;
        private final int index;
        private final int round;

        public NativeTask(Bitmap bitmap, int radius, int taskCount, int index, int round) {
            this.bitmap = bitmap;
            this.radius = radius;
            this.taskCount = taskCount;
            this.index = index;
            this.round = round;
        }

        @Override
        public Void call() {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            boolean rows = round == 1;
            int n = rows ? h : w;
            int start = index * n / taskCount;
            int end = (index + 1) * n / taskCount;
            if (radius == 0 || start == end) {
                return null;
            }
            int band = end - start;
            // Round 1 reads a band of whole rows (stride w), round 2 a band of whole columns (stride band).
            int stride = rows ? w : band;
            int x = rows ? 0 : start;
            int y = rows ? start : 0;
            int bw = rows ? w : band;
            int bh = rows ? band : h;
            int[] in = new int[bw * bh];
            int[] out = new int[bw * bh];
            bitmap.getPixels(in, 0, stride, x, y, bw, bh);
            for (int line = 0; line < band; line++) {
                if (rows) {
                    blurLine(in, out, line * w, 1, w, radius);
                } else {
                    blurLine(in, out, line, band, h, radius);
                }
            }
            bitmap.setPixels(out, 0, stride, x, y, bw, bh);
            return null;
        }
    }

    /**
     * Blurs the {@code n} pixels at {@code off}, {@code off + step}, ... of {@code in} into {@code out}, each
     * channel weighted r + 1 - |k| at offset k, with the line's end pixels repeated past its ends.
     */
    private static void blurLine(int[] in, int[] out, int off, int step, int n, int r) {
        int div = (r + 1) * (r + 1);
        for (int i = 0; i < n; i++) {
            out[off + i * step] = 0;
        }
        for (int shift = 0; shift < 32; shift += 8) {
            // sum = weighted sum at x; inSum = pixels x+1..x+r+1; outSum = pixels x-r..x.
            // Moving to x+1 adds inSum and takes off outSum.
            int sum = 0;
            int inSum = 0;
            int outSum = 0;
            for (int k = -r; k <= r; k++) {
                sum += (r + 1 - Math.abs(k)) * channel(in, off, step, n, k, shift);
            }
            for (int k = 1; k <= r + 1; k++) {
                inSum += channel(in, off, step, n, k, shift);
            }
            for (int k = -r; k <= 0; k++) {
                outSum += channel(in, off, step, n, k, shift);
            }
            for (int i = 0; i < n; i++) {
                out[off + i * step] |= ((sum + div / 2) / div) << shift;
                sum += inSum - outSum;
                inSum += channel(in, off, step, n, i + r + 2, shift) - channel(in, off, step, n, i + 1, shift);
                outSum += channel(in, off, step, n, i + 1, shift) - channel(in, off, step, n, i - r, shift);
            }
        }
    }

    /** The channel at bit {@code shift} of line pixel {@code i}, clamped to the line. */
    private static int channel(int[] in, int off, int step, int n, int i, int shift) {
        int clamped = Math.max(0, Math.min(n - 1, i));
        return (in[off + clamped * step] >>> shift) & 0xFF;
    }
}

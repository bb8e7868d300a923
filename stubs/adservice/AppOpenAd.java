// A plain stand-in for the app-open ad service, which is not rebuilt here: it serves ads that show no
// content and makes no network call.
package adservice;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** An app-open ad that "shows" by recording where it was shown, then reports itself closed. */
public class AppOpenAd {

    /** Told when an ad has loaded. */
    public interface LoadCallback {
        void onAdLoaded(AppOpenAd ad);
    }

    /** Told when a shown ad has closed. */
    public interface AdCallback {
        void onAdClosed();
    }

    /** The activity this ad was last shown in, or null if it was never shown. */
    public Activity shownIn;

    private AdCallback callback;

    /** Loads an ad: posts {@code callback.onAdLoaded} with a new ad to the main looper. */
    public static void load(Context context, final LoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdLoaded(new AppOpenAd());
            }
        });
    }

    /**
     * Shows nothing; records the activity and posts onAdClosed to the main looper. The callback is read
     * when the posted task runs, since callers set it right after calling show.
     */
    public void show(Activity activity) {
        shownIn = activity;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onAdClosed();
                }
            }
        });
    }

    /** Sets the callback told when the shown ad closes. */
    public void setFullScreenContentCallback(AdCallback callback) {
        this.callback = callback;
    }
}

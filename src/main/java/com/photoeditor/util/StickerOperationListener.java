/*
 * Links one sticker to the neon editor. A delete removes that sticker from the static root layout,
 * from the editor's list and from its count. An edit moves edit mode to the touched sticker. Only
 * one sticker stays in edit mode as long as every edit passes through onEdit.
 */
package com.photoeditor.util;

import com.norberel.neoneffectphotoeditor.NeonEffectActivity;

/** Carries out a sticker's delete and edit requests on the neon editor's state. */
public class StickerOperationListener implements StickerView.OperationListener {

    private final NeonEffectActivity activity;
    private final StickerView sticker;

    public StickerOperationListener(NeonEffectActivity activity, StickerView sticker) {
        this.activity = activity;
        this.sticker = sticker;
    }

    /** Removes the sticker from the root layout and the list, freeing a place under the limit. */
    @Override
    public void onDeleteClick() {
        NeonEffectActivity.rootLayout.removeView(sticker);
        activity.stickerViews.remove(sticker);
        activity.stickerCount--;
    }

    /** Makes the touched sticker the edited one; the previous one leaves edit mode. */
    @Override
    public void onEdit(StickerView touched) {
        // Skipping the touched sticker itself avoids turning its edit mode off and straight back
        // on.
        if (activity.currentSticker != null && activity.currentSticker != touched) {
            activity.currentSticker.setInEdit(false);
        }
        activity.currentSticker = touched;
        touched.setInEdit(true);
    }
}

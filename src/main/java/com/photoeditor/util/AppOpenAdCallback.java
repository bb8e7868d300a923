/*
 * Clears the manager's static ad when the ad closes, so the slot holds no ad until the next load
 * fills it.
 */
package com.photoeditor.util;

import android.app.Activity;

import adservice.AppOpenAd;

/** Clears the shown ad when it closes, so that a new one is loaded at the next opening. */
public class AppOpenAdCallback implements AppOpenAd.AdCallback {

    /** The activity the ad is shown in; it is not kept. */
    public AppOpenAdCallback(Activity activity) {
    }

    @Override
    public void onAdClosed() {
        AppOpenAdManager.appOpenAd = null;
    }
}

/*
 * Starts an app-open ad load when constructed. When the ad arrives, stores it in the shared static
 * slot and sends a local broadcast. AppOpenAdCallback empties the same slot when an ad closes.
 * Constructing another manager starts a new load, whose ad replaces any ad still held.
 */
package com.photoeditor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import adservice.AppOpenAd;

/**
 * Loads an app-open ad. Once loaded it is kept in {@link #appOpenAd} and the local broadcast
 * "AdLoadedNotification" (extra "adLoaded" = true) tells the editors' receivers.
 */
public class AppOpenAdManager {

    /** The loaded ad waiting to be shown, or null. */
    public static AppOpenAd appOpenAd;

    public AppOpenAdManager(Activity activity) {
        // The application context is kept, not the activity, so the activity is not leaked.
        final Context context = activity.getApplicationContext();
        AppOpenAd.load(context, new AppOpenAd.LoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                // The ad is stored before the broadcast, so a receiver that reads appOpenAd on the
                // notification finds it.
                appOpenAd = ad;
                Intent intent = new Intent("AdLoadedNotification");
                intent.putExtra("adLoaded", true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }
}

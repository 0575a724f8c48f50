/*
 * Keeps app-wide constants and the one shared interstitial ad. initAdMob creates and loads a new
 * ad into the static field, and its listener calls initAdMob again whenever the ad is closed. This
 * means a fresh ad starts loading as soon as the last one is dismissed.
 */
package com.ixberix.videotomp3conveter;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AppConstants {

    public static final String APP_FOLDER = "PhotoEditorPro007";
    public static InterstitialAd interstitial;

    public static final String SELECTED_PHOTO = "SELECTED_PHOTO";

    public static void initAdMob(String adUnitId, final Context context) {
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.loadAd(new AdRequest.Builder().build());
        interstitial.setAdListener(new ToastAdListener(context) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // The ad unit id is reread from resources, and the new InterstitialAd replaces the
                // closed one in the static field.
                initAdMob(context.getResources().getString(R.string.interstitial_full_screen), context);
            }


        });

    }
}

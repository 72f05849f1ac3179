// Stand-in for the maker's ad client, which this build can't have: no ad is ever ready, so none
// shows and every screen goes on as it would without one.
package com.dexati.adclient;

import android.app.Activity;
import android.app.Application;

public class AdManager {

    public static void initialize(Application application) {
    }

    public static boolean isExitAdReady(Application application) {
        return false;
    }

    public static void showExitAd(Activity activity) {
    }

    public static boolean isInterstitialReady(Application application) {
        return false;
    }

    public static void showInterstitial() {
    }

    public static boolean shouldShowAd(Application application) {
        return false;
    }

    public static void showAd() {
    }
}

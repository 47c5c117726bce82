package com.privinor.popularsong2017;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: there are no ads here, so the ad
 * layout stays empty and the app runs without them.
 */
final class AdManager {

    private AdManager() {
    }

    static void setupAds(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityRestart() {
    }
}

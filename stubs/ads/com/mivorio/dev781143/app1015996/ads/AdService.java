/*
 * STAND-IN for the ad service the app shows its ads through. That service is not part of this
 * project and is not rebuilt here: this plain class only logs the calls it takes.
 */
package com.mivorio.dev781143.app1015996.ads;

import android.util.Log;

public final class AdService {

    private static final String TAG = "AdService";

    private AdService() {
    }

    /** Asks for an ad to be loaded into the screen's ad space. */
    public static void load() {
        Log.d(TAG, "load");
    }

    /** Resumes ads after the screen comes back. */
    public static void resume() {
        Log.d(TAG, "resume");
    }
}

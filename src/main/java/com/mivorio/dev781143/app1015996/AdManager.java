/*
 * Forwards load and resume unchanged to the matching static methods of AdService and keeps no
 * state of its own.
 */
package com.mivorio.dev781143.app1015996;

import com.mivorio.dev781143.app1015996.ads.AdService;

/**
 * The app's side of the ad service.
 */
public final class AdManager {

    /**
     * Private, so the class is used only through its static methods.
     */
    private AdManager() {
    }

    /** Loads an ad into the screen's ad space. */
    public static void load() {
        AdService.load();
    }

    /** Resumes ads when a screen restarts. */
    public static void resume() {
        AdService.resume();
    }
}

/*
 * Stand-in for the AdinCube ad SDK, which is not rebuilt here: showing an interstitial shows
 * nothing, and the caller goes on.
 */
package com.adincube.sdk;

import android.app.Activity;

public class AdinCube {
    public static class Interstitial {
        public static void show(Activity activity) {
        }
    }
}

/*
 * Thin wrappers over android.util.Log for debug and error output, using the shared tag FF when no
 * tag is given; because DEBUG is the compile-time constant false, every call does nothing.
 */
package com.ralbezo.azert.movies;

import android.util.Log;

public class MLog {

    private static final String TAG = "FF";
    private static final boolean DEBUG = false;

    public static void e(String tag, String ms) {
        if (DEBUG) {
            Log.e(tag, ms);
        }
    }

    public static void e(String ms) {
        if (DEBUG) {
            Log.e(TAG, ms);
        }
    }

    public static void d(String tag, String ms) {
        if (DEBUG) {
            Log.d(tag, ms);
        }
    }

    public static void d(String ms) {
        if (DEBUG) {
            Log.d(TAG, ms);
        }
    }
}

/*
 * Passes debug and error messages, with the caller's tag, straight through to Android's Log.
 */
package com.lge.mtalk.sfbttts.engine;

import android.util.Log;

public class TTSLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

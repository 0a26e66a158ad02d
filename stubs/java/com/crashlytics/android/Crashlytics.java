/*
 * Stand-in for the Crashlytics crash-reporting SDK, which no registry serves. It reports nothing:
 * start only lets the app's call run.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {
    public static void start(Context context) {
    }
}

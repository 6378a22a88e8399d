// Stand-in for Fabric's Crashlytics, which no registry here serves: a reported exception goes to
// android.util.Log instead of the crash service.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}

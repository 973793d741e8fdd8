// Stand-in for Google's Firebase Crashlytics (not served): it writes each message it is given to
// the log under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Nothing is kept for a crash report here, unlike Crashlytics.
     */
    public void log(String message) {
        Log.i("FirebaseCrashlytics", message);
    }
}

// Stand-in for Google Play's update manager factory (the store cannot be reached here).
package com.google.android.play.core.appupdate;

import android.content.Context;

public final class AppUpdateManagerFactory {
    private AppUpdateManagerFactory() {
    }

    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager(context.getApplicationContext());
    }
}

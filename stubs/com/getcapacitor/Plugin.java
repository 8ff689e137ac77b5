// Stand-in for Capacitor's plugin base class (the WebView bridge is not served as a library).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** The bridge makes one instance of each plugin class and hands it bridge and activity. */
public class Plugin {
    Bridge bridge;
    Activity activity;

    public Bridge getBridge() {
        return bridge;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }
}

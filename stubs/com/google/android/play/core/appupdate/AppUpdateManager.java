// Stand-in for Google Play's update manager (the store cannot be reached here). The store's newest
// version code is read from the system property play.store.versionCode; without it no update is
// available. An update flow opens the store's page of the app.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {
    public static final String STORE_VERSION_CODE_PROPERTY = "play.store.versionCode";

    private final Context context;

    AppUpdateManager(Context context) {
        this.context = context;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        String storeVersion = System.getProperty(STORE_VERSION_CODE_PROPERTY);
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            boolean newer = storeVersion != null && Long.parseLong(storeVersion.trim()) > installed;
            return Tasks.forResult(new AppUpdateInfo(
                    newer ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE));
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            return Tasks.forException(e);
        }
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int updateType, Activity activity, int requestCode) {
        if (!info.isUpdateTypeAllowed(updateType)) {
            return false;
        }
        activity.startActivityForResult(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        return true;
    }
}

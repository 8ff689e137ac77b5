// Stand-in for Google Play's update info (the store cannot be reached here).
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    /** Both update types are allowed for an available update. */
    public boolean isUpdateTypeAllowed(int updateType) {
        return updateAvailability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}

/*
 * Reads the app's version name and code from the package manager on every property access, falling
 * back to "--" and -1 when the lookup fails.
 */
package at.evsatec.femsense

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.getcapacitor.Logger

class AppInfo(val context: Context) {
    /**
     * Version name, "--" if unknown
     */
    val version: String
        get() {
            return packageInfo(context)?.versionName ?: "--"
        }

    /**
     * Version code, -1 if unknown
     */
    val build: Long
        get() {
            // longVersionCode exists from API 28 (P); older versions only have the int
            // versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo(context)?.longVersionCode ?: -1
            } else {
                packageInfo(context)?.versionCode?.toLong() ?: -1
            }
        }

    private fun packageInfo(context: Context): PackageInfo? {
        try {
            val manager = context.packageManager
            return manager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            Logger.error("packagemanager exception", e)
        }
        return null
    }
}

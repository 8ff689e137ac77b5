/*
 * Application subclass whose onCreate only runs the base setup.
 */
package at.evsatec.femsense

import android.app.Application

class FemSenseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }
}

/*
 * Hosts a bridge screen in a plain Activity and checks that the fragment's urlSuffix reaches the
 * FemSenseCapacitor plugin and that its view uses a hardware layer.
 */
package at.evsatec.femsense

import android.app.Activity
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * A minimal screen whose only change is the suffix.
 */
class TodayScreen : FemSenseBridgeFragment() {
    override val urlSuffix = "/today"
}

@RunWith(RobolectricTestRunner::class)
class BridgeFragmentTest {
    @Test
    fun `a hosted screen hands its url suffix to the plugin and renders on a hardware layer`() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val screen = TodayScreen()
        activity.fragmentManager.beginTransaction().add(android.R.id.content, screen).commitNow()

        val plugin = screen.getBridge().getPlugin("FemSenseCapacitor").instance
        // The field is private, so it is read by reflection.
        val urlSuffix = FemSenseCapacitor::class.java.getDeclaredField("urlSuffix").apply { isAccessible = true }
        assertEquals("/today", urlSuffix.get(plugin))
        assertEquals(View.LAYER_TYPE_HARDWARE, screen.view!!.layerType)
    }
}

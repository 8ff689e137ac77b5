/*
 * Base Capacitor bridge fragment that registers the FemSenseCapacitor plugin, hands each
 * subclass's urlSuffix to that plugin when started, and renders its web view on a hardware layer.
 */
package at.evsatec.femsense

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.getcapacitor.BridgeFragment

abstract class FemSenseBridgeFragment : BridgeFragment() {

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    super.addPlugin(FemSenseCapacitor::class.java)
  }

  abstract val urlSuffix: String

  /**
   * Pass the url suffix to the plugin instance
   */
  override fun onStart() {
    // Looks the plugin up by its @CapacitorPlugin name; if the instance is missing or of another
    // class, the suffix is not set.
    val fsService = bridge.getPlugin("FemSenseCapacitor").instance
    if (fsService != null) {
      (fsService as? FemSenseCapacitor)?.setUrlSuffix(urlSuffix)
    }
    super.onStart()
  }

  // Render the web view on a hardware layer
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    val view = super.onCreateView(inflater, container, savedInstanceState)

    view?.setLayerType(View.LAYER_TYPE_HARDWARE, null)

    return view
  }
}

package at.evsatec.femsense

import android.os.Looper
import at.evsatec.nfctloglib.util.BinAscii
import at.evsatec.nfctloglib.util.FakePatchNfcA
import at.evsatec.nfctloglib.util.NfcAWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The README's start example, not a test: launches the app under Robolectric, plays the web app
 * (the mode call) and the NFC reader (a scan of the patch whose record is read from the hex file
 * named by -Dpatch), and prints what the web app gets and, for -Dmode=activation, what was written
 * to the patch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class StartExample {
    @Test
    fun start() {
        val hex = File(System.getProperty("patch")).readText().filterNot { it.isWhitespace() }
        val payload = hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val activation = System.getProperty("mode") == "activation"
        val patch = FakePatchNfcA()
        NfcAWrapper.injectFakeNfcA(patch)

        val controller = launchApp()
        controller.get().callPlugin(if (activation) "setNfcReadyForActivation" else "setNfcReadyForReadOnly")
        controller.newIntent(tagScan(payload))
        shadowOf(Looper.getMainLooper()).idle()

        PageShadow.scripts.forEach { println("web app got: $it") }
        if (activation) {
            println("patch block 23: " + patch.written(23)?.let(BinAscii::hexlify))
            println("patch pages 02 29: " + patch.written(2, 0x29)?.let(BinAscii::hexlify))
        }
    }
}

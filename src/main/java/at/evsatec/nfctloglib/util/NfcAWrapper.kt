package at.evsatec.nfctloglib.util

import android.nfc.Tag
import android.nfc.tech.NfcA
import android.nfc.tech.TagTechnology
import java.util.Date

abstract class NfcAWrapper : TagTechnology {
    companion object {
        // Factory mapping a tag to its wrapper; null when the tag has no NfcA technology
        var nfcAInjector: (tag: Tag?) -> NfcAWrapper? = { it ->
            it?.let { NfcA.get(it) }?.let { NativeNfcAWrapper(it) }
        }

        /**
         * Reads nfcAInjector at each call, so reassigning it affects every later lookup.
         */
        internal fun get(tag: Tag?): NfcAWrapper? {
            return nfcAInjector.invoke(tag)
        }

        // Makes every subsequent lookup return the given wrapper regardless of the tag
        fun injectFakeNfcA(nfcAWrapper: NfcAWrapper) {
            // The default factory is discarded; restoring it requires reassigning nfcAInjector
            // directly.
            nfcAInjector = { nfcAWrapper }
        }
    }

    abstract fun getCurrentTime(): Date
    abstract fun transceive(data: ByteArray): ByteArray
}

/*
 * Adapts Android's NfcA tag technology to the NfcAWrapper abstraction, mostly by passing each call
 * straight to the wrapped NfcA. The companion's default injector builds one of these for each tag
 * that supports NfcA.
 */
package at.evsatec.nfctloglib.util

import android.nfc.Tag
import android.nfc.tech.NfcA
import java.util.Date

class NativeNfcAWrapper(val nfcA: NfcA) : NfcAWrapper() {
    override fun close() {
        nfcA.close()
    }

    override fun connect() {
        nfcA.connect()
    }

    override fun reconnect() {
        nfcA.reconnect()
    }

    fun getAtqa(): ByteArray {
        return nfcA.atqa
    }

    /**
     * Uses the device clock instead of the tag, so a substitute wrapper can supply controlled
     * timestamps.
     */
    override fun getCurrentTime(): Date {
        return Date()
    }

    fun getMaxTransceiveLength(): Int {
        return nfcA.maxTransceiveLength
    }

    fun getSak(): Short {
        return nfcA.sak
    }

    override fun getTag(): Tag {
        return nfcA.tag
    }

    fun getTimeout(): Int {
        return nfcA.timeout
    }

    override fun isConnected(): Boolean {
        return nfcA.isConnected
    }

    fun setTimeout(timeout: Int) {
        nfcA.timeout = timeout
    }

    /**
     * Blocks until the tag replies; Android throws IOException if the tag is lost or the timeout
     * from setTimeout elapses.
     */
    override fun transceive(data: ByteArray): ByteArray {
        return nfcA.transceive(data)
    }
}

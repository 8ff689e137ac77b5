// Stand-in for a patch on the NFC reader, a device that these machines lack. It keeps the memory
// that the app writes: a type-2 write (0xA2, page, 4 bytes) and a 16-byte write (0xA1, two page
// bytes, 16 bytes) store their bytes at that address and answer ACK; any other command, a write of
// the wrong length, or a transceive while not connected fails with IOException, as a tag does.
// Hand it to the app with NfcAWrapper.injectFakeNfcA.
package at.evsatec.nfctloglib.util

import android.nfc.Tag
import java.io.IOException
import java.util.Date

class FakePatchNfcA(private val clock: () -> Date = { Date() }) : NfcAWrapper() {
    private var connected = false
    private val memory = LinkedHashMap<List<Byte>, ByteArray>()

    /** The bytes last written at the address (one page byte for 0xA2, two for 0xA1). */
    fun written(vararg address: Byte): ByteArray? = memory[address.toList()]

    override fun connect() {
        connected = true
    }

    override fun reconnect() {
        connected = true
    }

    override fun close() {
        connected = false
    }

    override fun isConnected(): Boolean = connected

    override fun getTag(): Tag? = null

    override fun getCurrentTime(): Date = clock()

    override fun transceive(data: ByteArray): ByteArray {
        if (!connected) throw IOException("Tag is not connected")
        val addressLength = when {
            data.size == 2 + 4 && data[0] == 0xA2.toByte() -> 1
            data.size == 3 + 16 && data[0] == 0xA1.toByte() -> 2
            else -> throw IOException("Transceive failed")
        }
        memory[data.slice(1..addressLength)] = data.copyOfRange(1 + addressLength, data.size)
        return byteArrayOf(ACK)
    }

    private companion object {
        const val ACK: Byte = 0x0A
    }
}

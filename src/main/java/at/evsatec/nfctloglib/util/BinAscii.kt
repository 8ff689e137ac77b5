package at.evsatec.nfctloglib.util

/**
 * Hex text of bytes, for UIDs and error messages.
 */
object BinAscii {
    /**
     * Two lowercase hex digits per byte, no separator: 04 A1 gives "04a1".
     */
    fun hexlify(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * One byte with a 0x prefix: 0x1F gives "0x1f".
     */
    fun byteTo0xHex(b: Byte): String = "0x%02x".format(b)
}

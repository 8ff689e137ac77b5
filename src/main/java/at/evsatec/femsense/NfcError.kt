package at.evsatec.femsense

enum class NfcError {
    NFC_NOT_AVAILABLE_ANDROID,
    NFC_NOT_ENABLED_ANDROID,
    NFC_TAG_UNSUPPORTED,
    READING_IN_PROGRESS,
    USER_CANCELED,
    ACTIVATION_TIMEOUT,
    DID_INVALIDATE_WITH_ERROR, // just a random android error
    ACTIVATION_FAILED,
    WRONG_UID,
    INVALID_ARGUMENTS, // e.g. a wrong parameter was provided to a JS function
}

/*
    This function belongs to the communication with webview.
 */
fun NfcError.toApiJson(): String {
    // Yields {"error": "WRONG_UID"}, so renaming a constant changes what the webview receives.
    return """{"error": "${this}"}"""
}

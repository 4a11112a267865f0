package flipboard.model

/**
 * A third-party verification script an ad asks to run while it is shown.
 */
class VendorVerification {
    var vendorKey: String? = null
    var url: String? = null
    var verificationParameters: String? = null
}

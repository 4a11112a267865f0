package flipboard.model

/**
 * What is sent about an ad the user reports.
 */
data class AdReportingBody(
        val title: String?,
        val text: String?,
        val advertiser: String?,
        val mediationAdapter: String?,
        val imageUrl: String?,
        val clickValue: String?,
        val impressionValue: String?,
        val flintAdId: String?,
        val orderId: String?,
        val adUnitId: String?,
) {
    /** This report in the form the API server takes. */
    val wrapper: AdReportingBodyFlapWrapper
        get() = AdReportingBodyFlapWrapper(this)
}

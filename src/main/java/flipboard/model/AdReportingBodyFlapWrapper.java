package flipboard.model;

/**
 * The body of an ad report as the server takes it.
 */
public class AdReportingBodyFlapWrapper {
    public AdReportingBody ad_metadata;

    public AdReportingBody getAd_metadata() { return ad_metadata; }
    public AdReportingBodyFlapWrapper(AdReportingBody adMetadata) { this.ad_metadata = adMetadata; }

}

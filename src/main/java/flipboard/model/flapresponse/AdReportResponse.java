package flipboard.model.flapresponse;

/**
 * Answer to an ad report: where to upload the screenshot.
 */
public class AdReportResponse extends FlipboardBaseResponse {
    public String presignedUrl;

    public String getPresignedUrl() { return presignedUrl; }
}

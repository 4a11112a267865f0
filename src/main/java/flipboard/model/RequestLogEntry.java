package flipboard.model;

import java.util.Map;

/**
 * A network request kept in the request log.
 */
public class RequestLogEntry {
    public String url;
    public String httpMethod;
    public int statusCode;
    public long startTimeUTC;
    public long responseSizeBytes;
    public String flJobId;
    public boolean finished;
    public Map<String,Object> response;

    public String getUrl() { return url; }
    public String getHttpMethod() { return httpMethod; }
    public int getStatusCode() { return statusCode; }
    public long getStartTimeUTC() { return startTimeUTC; }
    public long getResponseSizeBytes() { return responseSizeBytes; }
    public String getFlJobId() { return flJobId; }
    public boolean getFinished() { return finished; }
    public Map<String,Object> getResponse() { return response; }
    /** Requests to the app's own API servers. */
    public boolean isFlipboardApiRequest() { return url != null && (url.contains("flipboard.com/v1") || url.contains("flipboard.com/flap")); }

    /** Requests to the ad server. */
    public static boolean isAdApiRequest(String url) { return url != null && url.contains("ad.flipboard.com"); }

}

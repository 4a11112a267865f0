package flipboard.model;

import flipboard.service.ServerConfig;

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
    /** A request to the app's API server. */
    public boolean isFlipboardApiRequest() { return isFlipboardApiRequest(url); }

    /** Whether the URL points at the app's API server. */
    public static boolean isFlipboardApiRequest(String url) {
        return url != null && url.startsWith(ServerConfig.getFlapUrl());
    }

    /** Whether the URL points at the ad server. */
    public static boolean isAdApiRequest(String url) {
        return url != null && url.startsWith(AD_API_BASE_URL);
    }

    /** The ad server's address, as the ad requests use it. */
    private static final String AD_API_BASE_URL = "https://adapi.example/";

}

/*
 * Holds the fields that answer classes such as FavoritesResponse and ShortenURLResponse get by
 * extending it: the success flag, error code and messages, and time.
 */
package flipboard.model.flapresponse;

/**
 * What every answer of the API server has.
 */
public class FlipboardBaseResponse {
    public boolean success;
    public int errorcode;
    public String errormessage;
    public String displaymessage;
    public long time;

    public boolean getSuccess() { return success; }
    public int getErrorcode() { return errorcode; }
    public String getErrormessage() { return errormessage; }
    public String getDisplaymessage() { return displaymessage; }
    public long getTime() { return time; }
}

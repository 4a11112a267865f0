package flipboard.model;

/**
 * The long form of a short link.
 */
public class LengthenURLResponse {
    public boolean success;
    public String errormessage;
    public String result;

    public boolean getSuccess() { return success; }
    public String getErrormessage() { return errormessage; }
    public String getResult() { return result; }
}

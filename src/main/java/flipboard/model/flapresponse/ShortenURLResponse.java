package flipboard.model.flapresponse;

/**
 * The short link of a URL.
 */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;

    public String getResult() { return result; }
}

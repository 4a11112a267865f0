package flipboard.model.flapresponse;

/**
 * The short link of a section.
 */
public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
    public String permalink;

    public String getResult() { return result; }
    public String getPermalink() { return permalink; }
}

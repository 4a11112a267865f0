package flipboard.model.flapresponse;

/**
 * Two short links of one URL: plain, and for an item.
 */
public class ShortenURLMultipleLinkResponse {
    public String result;
    public String itemResult;

    public String getResult() { return result; }
    public String getItemResult() { return itemResult; }
    public ShortenURLMultipleLinkResponse(String result, String itemResult) { this.result = result; this.itemResult = itemResult; }

}

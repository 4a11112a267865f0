package flipboard.model.flapresponse;

/**
 * Answer to adding favorites.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public int version;
    public boolean maxReached;

    public int getVersion() { return version; }
    public boolean getMaxReached() { return maxReached; }
}

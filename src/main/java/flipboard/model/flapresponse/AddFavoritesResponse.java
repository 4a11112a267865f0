package flipboard.model.flapresponse;

/**
 * Answer to adding favorites.
 */
public class AddFavoritesResponse extends FlipboardBaseResponse {
    public int version;
    public boolean maxReached;
    /** The server's current favorites, sent with a failed add. */
    public FavoritesResponse favorites;

    public int getVersion() { return version; }
    public boolean getMaxReached() { return maxReached; }
    public FavoritesResponse getFavorites() { return favorites; }
}

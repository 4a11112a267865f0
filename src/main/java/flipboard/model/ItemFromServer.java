package flipboard.model;

/**
 * What every item the server sends can tell about its author and replies.
 */
public interface ItemFromServer {
    String getAuthorDisplayName();

    Image getAuthorImage();

    boolean getCanReply();
}

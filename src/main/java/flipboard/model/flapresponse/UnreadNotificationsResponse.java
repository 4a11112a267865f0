package flipboard.model.flapresponse;

/**
 * How many notifications are unread.
 */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public int unreadCount;

    public int getUnreadCount() { return unreadCount; }
}

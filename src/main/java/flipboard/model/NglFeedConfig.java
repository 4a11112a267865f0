/*
 * Holds a feed's header and numbering overrides as public fields with plain getters, and derives
 * nothing from them. A feed that sends none of these leaves every string null and both flags
 * false.
 */
package flipboard.model;

/**
 * Overrides a feed gives for its header and its numbering.
 */
public class NglFeedConfig {
    public String headerDescription;
    public String headerAuthorName;
    public String headerImageURL;
    public String headerAuthorRemoteId;
    public String headerAuthorAvatarURL;
    public boolean hideHeaderBrackets;
    public boolean numberFirst10Items;

    public String getHeaderDescription() { return headerDescription; }
    public String getHeaderAuthorName() { return headerAuthorName; }
    public String getHeaderImageURL() { return headerImageURL; }
    public String getHeaderAuthorRemoteId() { return headerAuthorRemoteId; }
    public String getHeaderAuthorAvatarURL() { return headerAuthorAvatarURL; }
    public boolean getHideHeaderBrackets() { return hideHeaderBrackets; }
    public boolean getNumberFirst10Items() { return numberFirst10Items; }
}

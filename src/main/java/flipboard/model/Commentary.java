package flipboard.model;

import java.util.List;

/**
 * A comment, like or share of an item, or a contributor of a magazine.
 */
public class Commentary {
    public String id;
    public String type;
    public String text;
    public String service;
    public String userid;
    public String authorDisplayName;
    public String authorUsername;
    public String authorDescription;
    public Image authorImage;
    public FeedSectionLink authorSectionLink;
    public List<FeedSectionLink> sectionLinks;
    public List<Commentary> referredByItems;
    public long dateCreated;
    public boolean canDelete;
    public boolean hidden;
    public CommentVote commentVoteState = CommentVote.NONE;
    /** Set on comments the app makes to show as a reply, such as the quoted original of a share. */
    public boolean response;

    public String getId() { return id; }
    public String getType() { return type; }
    public String getText() { return text; }
    public String getService() { return service; }
    public String getUserid() { return userid; }
    public String getAuthorDisplayName() { return authorDisplayName; }
    public String getAuthorUsername() { return authorUsername; }
    public String getAuthorDescription() { return authorDescription; }
    public Image getAuthorImage() { return authorImage; }
    public FeedSectionLink getAuthorSectionLink() { return authorSectionLink; }
    public List<FeedSectionLink> getSectionLinks() { return sectionLinks; }
    public List<Commentary> getReferredByItems() { return referredByItems; }
    public long getDateCreated() { return dateCreated; }
    public boolean getCanDelete() { return canDelete; }
    public boolean getHidden() { return hidden; }
    public CommentVote getCommentVoteState() { return commentVoteState == null ? CommentVote.NONE : commentVoteState; }
    public boolean isComment() { return "comment".equals(type); }
    public boolean isShare() { return "share".equals(type); }

    /** The first section link that points at a magazine. */
    public FeedSectionLink findMagazineSectionLink() {
        if (sectionLinks != null) for (FeedSectionLink link : sectionLinks) if (link.isMagazine()) return link;
        return null;
    }

    /** A response (the quoted comment of an item's author, or one the server marks), shown without reply and vote links. */
    public boolean isResponse() { return response; }

    public void setResponse(boolean response) { this.response = response; }

    public void setUserVoteState(CommentVote vote) { this.commentVoteState = vote; }

    /** The current user's vote on a comment; its name is what the vote request sends. */
    public enum CommentVote { NONE, UP, DOWN }

    /** The author's own section link, else the first section link of the author type. */
    public FeedSectionLink findAuthorSectionLink() {
        if (authorSectionLink != null) return authorSectionLink;
        if (sectionLinks != null) for (FeedSectionLink link : sectionLinks) if ("author".equals(link.type)) return link;
        return null;
    }

}

/*
 * Describes a user's magazine as public fields with plain getters. It is built either empty, with
 * its fields written afterwards, or by copying from a section link. isMagazineVisible derives
 * public visibility from magazineVisibility, and Author nests the owner's id and display name.
 */
package flipboard.model;

import flipboard.service.MagazineVisibility;

/**
 * A magazine of a user.
 */
public class Magazine {
    public String remoteid;
    public String title;
    public String description;
    public String service;
    public String feedType;
    public String magazineTarget;
    public String magazineCategory;
    public MagazineVisibility magazineVisibility;
    public String imageURL;
    public Image image;
    public Author author;
    /**
     * Typed Object, so callers must check its runtime type before using it.
     */
    public Object link;
    public boolean magazineIsDefault;
    public boolean magazineContributorsCanInviteOthers;
    public boolean isDummyMagazine;

    public String getRemoteid() { return remoteid; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getService() { return service; }
    public String getFeedType() { return feedType; }
    public String getMagazineTarget() { return magazineTarget; }
    public String getMagazineCategory() { return magazineCategory; }
    public MagazineVisibility getMagazineVisibility() { return magazineVisibility; }
    public String getImageURL() { return imageURL; }
    public Image getImage() { return image; }
    public Author getAuthor() { return author; }
    public Object getLink() { return link; }
    public boolean getMagazineIsDefault() { return magazineIsDefault; }
    public boolean getMagazineContributorsCanInviteOthers() { return magazineContributorsCanInviteOthers; }
    public boolean getIsDummyMagazine() { return isDummyMagazine; }
    /** The owner of a magazine. */
    public static class Author {
        public String userid;
        public String authorDisplayName;
    }

    /**
     * Leaves every field at its default, null or false, for code that assigns the fields
     * afterwards.
     */
    public Magazine() {
    }

    /** The magazine a section link points at. */
    public Magazine(FeedSectionLink link) {
        // Copies only id, title, description, service, feed type and image. Target, category,
        // visibility, author and flags keep their defaults, so such a magazine reports not
        // visible. A null link throws NullPointerException.
        this.remoteid = link.remoteid;
        this.title = link.title;
        this.description = link.description;
        this.service = link.service;
        this.feedType = link.feedType;
        this.image = link.image;
    }

    /**
     * True only for publicMagazine; a null visibility, as either constructor leaves it, gives
     * false.
     */
    public boolean isMagazineVisible() { return magazineVisibility == MagazineVisibility.publicMagazine; }

}

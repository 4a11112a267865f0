package flipboard.model;

/**
 * An item that names its author.
 */
public interface AuthorInterface {
    String getAuthorDisplayName();

    ValidSectionLink getAuthorSectionLink();

    ValidImage getAuthorImage();

    String getAuthorUsername();
}

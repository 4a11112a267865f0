package flipboard.model;

/**
 * A piece of education (tips) shown to the user.
 */
public class EduItem {
    public String id;
    public String title;
    public String text;
    public String type;

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getText() { return text; }
    public String getType() { return type; }
}

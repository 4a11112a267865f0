package flipboard.model;

/**
 * A tracking URL of a VAST ad, fired on an event.
 */
public class Tracking {
    public String event;
    public String url;

    public String getEvent() { return event; }
    public String getUrl() { return url; }
}

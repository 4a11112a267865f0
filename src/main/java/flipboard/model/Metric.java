/*
 * Holds one section count as public fields with plain getters.
 */
package flipboard.model;

/**
 * A count shown for a section (followers, flips...).
 */
public class Metric {
    public String type;
    public String displayName;
    public long value;
    public String raw;

    public String getType() { return type; }
    public String getDisplayName() { return displayName; }
    public long getValue() { return value; }
    public String getRaw() { return raw; }
    public Metric() {
    }

    /**
     * Sets all four fields as given, with no checks. The empty constructor instead leaves the
     * strings null and value 0.
     */
    public Metric(String type, String displayName, long value, String raw) {
        this.type = type;
        this.displayName = displayName;
        this.value = value;
        this.raw = raw;
    }

}

/*
 * Describes one ad video file as public fields with plain getters. Width, height and bitrate stay
 * 0 when they are not set.
 */
package flipboard.model;

/**
 * A video file of a VAST ad.
 */
public class MediaFile {
    public String uri;
    public String type;
    public int width;
    public int height;
    public int bitrate;

    public String getUri() { return uri; }
    public String getType() { return type; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getBitrate() { return bitrate; }
}

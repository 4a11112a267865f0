package flipboard.model;

import java.util.List;

/**
 * Tracking URLs the ad server gives for what the user does with an ad.
 */
public class AdMetricValues {
    public String viewed;
    public String tap_to_expand;
    /** Sent when an expanded ad is collapsed again. */
    public String collapse;
    public String playback_duration;
    public String pause;
    public String rewind;
    /** Sent with the number of times the video looped while shown. */
    public String loops;
    public String like;
    public String share;
    public String flip;
    public String impression;
    /** Sent each time a page showing the ad's item becomes active. */
    public String display;
    public String follow;
    public String unfollow;
    public List<String> impressions;
    /** Sent when a brand safety check finds the ad's page unsafe. */
    public String ad_unsafe_position;

    public String getViewed() { return viewed; }
    public String getTap_to_expand() { return tap_to_expand; }
    public String getCollapse() { return collapse; }
    public String getPlayback_duration() { return playback_duration; }
    public String getPause() { return pause; }
    public String getRewind() { return rewind; }
    public String getLike() { return like; }
    public String getShare() { return share; }
    public String getFlip() { return flip; }
    public String getImpression() { return impression; }
    public String getFollow() { return follow; }
    public String getUnfollow() { return unfollow; }
    public List<String> getImpressions() { return impressions; }
    public String getTapToExpand() { return tap_to_expand; }

    /** The impression URL for the given position; the plain impression URL past the list. */
    public String impressionForPosition(int position) {
        if (impressions != null && position >= 0 && position < impressions.size()) return impressions.get(position);
        return impression;
    }

}

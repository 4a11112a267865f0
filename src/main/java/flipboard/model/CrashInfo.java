package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What is kept about the app's state to report with a crash.
 */
public class CrashInfo {
    public List<String> breadcrumbs = new java.util.ArrayList<>();

    public List<String> getBreadcrumbs() { return breadcrumbs; }

    /** Where the user last was: section, item, its source URL, and screen. */
    public String lastSectionId;
    public String lastItemId;
    public String lastItemSourceUrl;
    public String lastEnteredScreen;

    /** The last network request the app made. */
    public String lastNetworkUrl;

    /** Records a network request, so a crash report tells the last one. */
    public void trackNetworkUrl(String url) { lastNetworkUrl = url; }
}

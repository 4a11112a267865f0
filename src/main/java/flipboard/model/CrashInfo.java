package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What is kept about the app's state to report with a crash.
 */
public class CrashInfo {
    public List<String> breadcrumbs = new java.util.ArrayList<>();

    public List<String> getBreadcrumbs() { return breadcrumbs; }
}

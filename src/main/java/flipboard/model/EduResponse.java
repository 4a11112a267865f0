/*
 * Server response pairing a success flag with the education items in results.
 */
package flipboard.model;

import java.util.List;

/**
 * Education items the server returns.
 */
public class EduResponse {
    public boolean success;
    public List<EduItem> results;

    public boolean getSuccess() { return success; }
    public List<EduItem> getResults() { return results; }
}

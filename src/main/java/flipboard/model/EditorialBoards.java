/*
 * Server response pairing a success flag with the editor-picked topics in results.
 */
package flipboard.model;

import java.util.List;

/**
 * Boards chosen by editors.
 */
public class EditorialBoards {
    public boolean success;
    public List<TopicInfo> results;

    public boolean getSuccess() { return success; }
    public List<TopicInfo> getResults() { return results; }
}

package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * Boards recommended to the user and chosen by editors.
 */
public class RecommendedBoards extends FlipboardBaseResponse {
    public List<TopicInfo> recommendedResults;
    public List<TopicInfo> editorialResults;

    public List<TopicInfo> getRecommendedResults() { return recommendedResults; }
    public List<TopicInfo> getEditorialResults() { return editorialResults; }
}

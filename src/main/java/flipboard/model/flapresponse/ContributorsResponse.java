package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * The contributors of a magazine, a page at a time.
 */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
    public String pageKey;

    public List<Commentary> getContributors() { return contributors; }
    public String getPageKey() { return pageKey; }
}

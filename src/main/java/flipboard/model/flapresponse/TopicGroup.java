/*
 * Pairs a group's title with its topics, given as subsections; it does not extend the common
 * answer.
 */
package flipboard.model.flapresponse;

import flipboard.model.*;
import java.util.List;

/**
 * A titled group of topics.
 */
public class TopicGroup {
    public String title;
    public List<TopicInfo> subsections;

    public String getTitle() { return title; }
    public List<TopicInfo> getSubsections() { return subsections; }
}

/*
 * Holds two lists of FirstRunSection, the default sections and the topic picker defaults; neither
 * has an initializer, so each getter returns null until its field is set.
 */
package flipboard.model;

import java.util.List;

/**
 * Sections a new user starts with.
 */
public class ConfigFirstLaunch {
    public List<FirstRunSection> DefaultSections;
    public List<FirstRunSection> TopicPickerDefaultSections;

    public List<FirstRunSection> getDefaultSections() { return DefaultSections; }
    public List<FirstRunSection> getTopicPickerDefaultSections() { return TopicPickerDefaultSections; }
}

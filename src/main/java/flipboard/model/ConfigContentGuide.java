package flipboard.model;

import java.util.List;

/**
 * The content guide: folders of sections and the editions it exists in.
 */
public class ConfigContentGuide {
    public List<ConfigFolder> sections;
    public List<ConfigEdition> editions;

    public List<ConfigFolder> getSections() { return sections; }
    public List<ConfigEdition> getEditions() { return editions; }
}

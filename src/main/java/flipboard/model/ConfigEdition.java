/*
 * One edition from the content guide's editions list: its display name, language and locale
 * strings, and a currentEdition flag that is false unless set.
 */
package flipboard.model;

/**
 * An edition (locale) of the content guide.
 */
public class ConfigEdition {
    public String displayName;
    public String language;
    public String locale;
    public boolean currentEdition;

    public String getDisplayName() { return displayName; }
    public String getLanguage() { return language; }
    public String getLocale() { return locale; }
    public boolean getCurrentEdition() { return currentEdition; }
}

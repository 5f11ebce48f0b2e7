package model;

/**
 * Cleans the text fields of recipes and categories before they are stored.
 */
public class TextCleaner {
    /**
     * Trims the text; null, as parsed from an import file without the attribute, becomes "".
     */
    public static String clean(String text) {
        return text == null ? "" : text.trim();
    }
}

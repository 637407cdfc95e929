/**
 * Keeps the launcher's language in its Preferences node under "language" as a language tag, and
 * picks the text of the chosen language from a localized/English pair.
 */
final class DesktopGameLanguage {
    private DesktopGameLanguage() {}

    /** An unknown or missing saved tag falls back to the given one, and then to Ukrainian. */
    static LauncherLanguage read(java.util.prefs.Preferences settings, String fallback) {
        var tag = settings.get("language", fallback);
        for (var language : LauncherLanguage.values()) if (language.tag.equals(tag)) return language;
        for (var language : LauncherLanguage.values()) if (language.tag.equals(fallback)) return language;
        return LauncherLanguage.UKRAINIAN;
    }

    static void save(java.util.prefs.Preferences settings, LauncherLanguage language) {
        settings.put("language", language.tag);
    }

    /** The short label of the header button, such as "UK" or "EN". */
    static String code(LauncherLanguage language) {
        return language.tag.toUpperCase(java.util.Locale.ROOT);
    }

    static String text(LauncherLanguage language, String localized, String english) {
        return language == LauncherLanguage.ENGLISH ? english : localized;
    }
}

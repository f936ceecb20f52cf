// Stand-in for Minecraft's Language: the translations in use, one instance for the whole game. It
// starts empty (a dedicated server reads no language files); the client's language manager loads
// the lang files of the resource packs and injects them on every resource reload.
package net.minecraft.locale;

import java.util.Map;

public class Language {
    /**
     * Starts empty here; Minecraft starts from the built-in en_us file.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> translations;

    public Language(Map<String, String> translations) { this.translations = Map.copyOf(translations); }

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    /** The text of a key, or the given default when no language file names it. */
    public String getOrDefault(String key, String defaultValue) { return translations.getOrDefault(key, defaultValue); }
}

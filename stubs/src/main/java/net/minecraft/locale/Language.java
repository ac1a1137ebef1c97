// Stand-in for Minecraft's net.minecraft.locale.Language: the loaded translations.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static final Language INSTANCE = new Language();
    /**
     * Empty until put fills it, so lookups return the key.
     */
    private final Map<String, String> entries = new HashMap<>();

    public static Language getInstance() { return INSTANCE; }

    public void put(String key, String value) { entries.put(key, value); }
    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }
}

// Stand-in for Minecraft's Language (host game, not served by any registry); written from this mod's callers.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The English (en_us) translations, read once from every {@code assets/veiled/lang/en_us.json} on the
 * classpath; a key without an entry stands for itself.
 */
public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    protected Language(Map<String, String> entries) {
        this.entries = Map.copyOf(entries);
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = load();
                current = instance;
            }
        }
        return current;
    }

    private static Language load() {
        Map<String, String> entries = new HashMap<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Language.class.getClassLoader();
            Enumeration<URL> files = loader.getResources("assets/veiled/lang/en_us.json");
            while (files.hasMoreElements()) read(files.nextElement(), entries);
        } catch (IOException ignored) {
            // No language file: keys stand for themselves.
        }
        return new Language(entries);
    }

    private static void read(URL url, Map<String, String> entries) {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) entries.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException | RuntimeException ignored) {
            // An unreadable file adds no entries.
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return entries.getOrDefault(key, fallback);
    }

    public boolean has(String key) {
        return entries.containsKey(key);
    }
}

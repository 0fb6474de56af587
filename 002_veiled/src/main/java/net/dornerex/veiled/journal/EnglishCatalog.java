/*
 * Loads the bundled English language JSON once, when the class is first initialised, into an
 * immutable key-to-text map, and serves every lookup from it. text falls back to the key itself,
 * while requireText throws. The role and ability helpers first resolve an id to a translation key
 * through the registries, then look that key up. If the resource is missing or malformed, load
 * throws during class initialisation, so the first use of the class fails.
 */
package net.dornerex.veiled.journal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.dornerex.veiled.game.ability.AbilityRegistry;
import net.dornerex.veiled.game.role.RoleRegistry;
import net.dornerex.veiled.text.VeiledMarkup;

public final class EnglishCatalog {
    private static final Map<String, String> STRINGS = load();

    private EnglishCatalog() {
    }

    /**
     * A missing key comes back unchanged, so gaps show as raw keys in the journal instead of
     * failing.
     */
    public static String text(String key) {
        return STRINGS.getOrDefault(key, key);
    }

    /**
     * Throws IllegalArgumentException through requireText when the role's name key has no English
     * entry.
     */
    public static String roleName(String roleId) {
        return requireText(RoleRegistry.get(roleId).nameTranslationKey());
    }

    /**
     * Uses the role's ability key, not its name key, and strips markup so only plain text remains.
     */
    public static String roleDescription(String roleId) {
        return plainText(RoleRegistry.get(roleId).abilityTranslationKey());
    }

    public static String requireText(String key) {
        String value = STRINGS.get(key);
        if (value == null) throw new IllegalArgumentException("Missing English translation: " + key);
        return value;
    }

    public static boolean hasText(String key) {
        return STRINGS.containsKey(key);
    }

    public static String plainText(String key) {
        return VeiledMarkup.parse(requireText(key)).plainText();
    }

    /**
     * A direct "ability.veiled.<id>.name" entry wins. Otherwise the registry's key is used through
     * text, which prints the key itself if even that is missing.
     */
    public static String abilityName(String abilityId) {
        String key = "ability.veiled." + abilityId + ".name";
        if (hasText(key)) return text(key);
        return text(AbilityRegistry.get(abilityId).nameTranslationKey());
    }

    private static Map<String, String> load() {
        String path = "/assets/veiled/lang/en_us.json";
        InputStream stream = EnglishCatalog.class.getResourceAsStream(path);
        if (stream == null) throw new IllegalStateException("Missing English translations: " + path);

        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            Map<String, String> strings = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // getAsString throws for object or array values, which lands in the catch and
                // fails the whole load.
                strings.put(entry.getKey(), entry.getValue().getAsString());
            }
            // Map.copyOf makes the map immutable, so the shared static table cannot be changed
            // after loading.
            return Map.copyOf(strings);
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load English translations", exception);
        }
    }
}

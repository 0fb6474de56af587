/*
 * Loads the bundled English language JSON once, when the class initialises, into an immutable
 * key-to-text map and answers lookups against it. Callers pick how a missing key behaves: text
 * falls back to the key itself, requireText throws, and hasText only tests presence. The role and
 * ability helpers first resolve a translation key through the role or ability registry, and
 * plainText strips markup through VeiledMarkup.
 */
package net.dornerex.veiled.presentation.journal.render;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.dornerex.veiled.game.content.role.definition.RoleRegistry;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityRegistry;
import net.dornerex.veiled.presentation.text.VeiledMarkup;

/** Lookup of English translations loaded from the bundled language file. */
public final class EnglishCatalog {
    /**
     * Filled during class initialisation; if load throws, the class fails to initialise and every
     * later use of it fails too.
     */
    private static final Map<String, String> STRINGS = load();

    private EnglishCatalog() {
    }

    public static String text(String key) {
        // A missing key returns the key unchanged, so a gap shows up as raw key text rather than
        // an exception.
        return STRINGS.getOrDefault(key, key);
    }

    public static String roleName(String roleId) {
        return requireText(RoleRegistry.get(roleId).nameTranslationKey());
    }

    public static String roleDescription(String roleId) {
        return plainText(RoleRegistry.get(roleId).abilityTranslationKey());
    }

    /**
     * roleName and plainText go through this method, so a missing role name or description key
     * throws instead of printing the key.
     */
    public static String requireText(String key) {
        String value = STRINGS.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing English translation: " + key);
        }
        return value;
    }

    public static boolean hasText(String key) {
        return STRINGS.containsKey(key);
    }

    public static String plainText(String key) {
        return VeiledMarkup.parse(requireText(key)).plainText();
    }

    public static String abilityName(String abilityId) {
        String key = "ability.veiled." + abilityId + ".name";
        // The key built from the ability id wins; only when it is absent does the registry's name
        // key apply, and that lookup still falls back to the raw key.
        return hasText(key) ? text(key) : text(AbilityRegistry.get(abilityId).nameTranslationKey());
    }

    private static Map<String, String> load() {
        String path = "/assets/veiled/lang/en_us.json";
        InputStream stream = EnglishCatalog.class.getResourceAsStream(path);
        if (stream == null) {
            throw new IllegalStateException("Missing English translations: " + path);
        }
        try {
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                var strings = new HashMap<String, String>();
                for (var entry : json.entrySet()) {
                    // getAsString needs a plain value; a nested object entry throws and is
                    // rewrapped below as a load failure.
                    strings.put(entry.getKey(), entry.getValue().getAsString());
                }
                return Map.copyOf(strings);
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Could not load English translations", exception);
        }
    }
}

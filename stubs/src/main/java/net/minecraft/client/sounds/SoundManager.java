// Stand-in for the Minecraft client's SoundManager (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

/**
 * Plays sounds defined in each namespace's {@code assets/<namespace>/sounds.json}. There is no
 * audio device, so a started sound is playing until the next tick (or until stopped).
 */
public class SoundManager {
    private final Map<String, Map<Identifier, WeighedSoundEvents>> registry = new HashMap<>();
    private final Set<SoundInstance> active = ConcurrentHashMap.newKeySet();

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return registry.computeIfAbsent(id.getNamespace(), SoundManager::load).get(id);
    }

    private static Map<Identifier, WeighedSoundEvents> load(String namespace) {
        Map<Identifier, WeighedSoundEvents> events = new HashMap<>();
        var input = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/sounds.json");
        if (input == null) return events;
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (String name : json.keySet()) {
                Identifier id = Identifier.fromNamespaceAndPath(namespace, name);
                events.put(id, new WeighedSoundEvents(id));
            }
        } catch (IOException | RuntimeException unreadable) {
            // An unreadable file defines no sounds.
        }
        return events;
    }

    public SoundEngine.PlayResult play(SoundInstance sound) {
        if (getSoundEvent(sound.getIdentifier()) == null) return SoundEngine.PlayResult.NOT_STARTED;
        active.add(sound);
        return SoundEngine.PlayResult.STARTED;
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void stop(SoundInstance sound) {
        active.remove(sound);
    }

    public void tick() {
        active.clear();
    }
}

/*
 * Loads match presets from a JSON array file into an immutable map keyed by id, and serves sorted
 * listings and lookups by id. reload publishes a new map only after every entry parses and all ids
 * are unique. A failed reload therefore keeps the previous presets and records the error text, and
 * a missing file yields an empty set. The constructor runs one reload and logs a failure instead
 * of throwing, which leaves an empty map with the error recorded.
 */
package net.dornerex.veiled.config.presets;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.config.json.ExactIntegers;

public final class MatchPresetRepository {
    private final Path path;
    private Map<String, MatchPreset> presets = Map.of();
    private String lastLoadError;

    public MatchPresetRepository(Path path) {
        this.path = path;
        try { reload(); } catch (IllegalStateException failure) { Veiled.LOGGER.error("Match presets are unavailable because the initial configuration could not load", failure); }
    }

    public void reload() {
        try {
            // A missing file is not an error, and it also clears any earlier recorded failure.
            if (!Files.exists(path)) { presets = Map.of(); lastLoadError = null; return; }
            MatchPreset[] loaded = ExactIntegers.configure(new GsonBuilder()).create().fromJson(Files.readString(path), MatchPreset[].class);
            // Gson returns null for empty or whitespace-only input, so an empty file counts as a
            // load failure rather than an empty list.
            if (loaded == null) throw new IllegalArgumentException("Match preset file must contain a JSON array");
            HashMap<String, MatchPreset> next = new HashMap<>();
            for (MatchPreset preset : loaded) {
                if (preset == null) throw new IllegalArgumentException("Null match preset entry");
                // putIfAbsent returning non-null means the id was already seen. Throwing here
                // leaves the published map untouched because next is never assigned.
                if (next.putIfAbsent(preset.id(), preset) != null) throw new IllegalArgumentException("Duplicate match preset: " + preset.id());
            }
            presets = Map.copyOf(next);
        } catch (IOException | RuntimeException failure) {
            // The error text is stored before rethrowing, so hasLoadError reports true until a
            // later reload succeeds or finds no file.
            lastLoadError = failure.getClass().getSimpleName() + ": " + failure.getMessage();
            throw new IllegalStateException("Unable to load match presets from " + path, failure);
        }
        lastLoadError = null;
    }

    /**
     * The presets are sorted by id in natural String order on each call, because the map itself
     * has no order.
     */
    public List<MatchPreset> all() { return presets.values().stream().sorted(Comparator.comparing(MatchPreset::id)).toList(); }
    public MatchPreset require(String id) { MatchPreset preset = presets.get(id); if (preset == null) throw new IllegalArgumentException("Unknown match preset: " + id); return preset; }
    public boolean hasLoadError() { return lastLoadError != null; }
    public Optional<String> lastLoadError() { return Optional.ofNullable(lastLoadError); }
}

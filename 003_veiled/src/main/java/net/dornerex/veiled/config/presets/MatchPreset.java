/*
 * An immutable match preset: the id and roster preset id are required and non-blank, the game
 * overrides are required, and mapId may be null.
 */
package net.dornerex.veiled.config.presets;

import java.util.Objects;

import net.dornerex.veiled.config.model.GameConfigOverrides;

public record MatchPreset(String id, String rosterPresetId, String mapId, GameConfigOverrides gameOverrides) {
    public MatchPreset {
        Objects.requireNonNull(id);
        Objects.requireNonNull(rosterPresetId);
        Objects.requireNonNull(gameOverrides);
        if (id.isBlank() || rosterPresetId.isBlank()) throw new IllegalArgumentException("Preset IDs must not be blank");
    }
}

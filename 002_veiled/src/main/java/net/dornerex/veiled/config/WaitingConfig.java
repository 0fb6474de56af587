/*
 * Immutable lobby startup state made of a map id, a roster and game overrides; each with method
 * returns a new copy that changes one field.
 */
package net.dornerex.veiled.config;

/** Startup state prepared in a waiting lobby. */
public record WaitingConfig(String mapId, WaitingRosterConfig roster,
                            GameConfigOverrides gameOverrides) {
    /**
     * A null roster or null overrides become empty defaults, so copies never hold them as null;
     * mapId may stay null.
     */
    public WaitingConfig {
        if (roster == null) roster = WaitingRosterConfig.empty();
        if (gameOverrides == null) gameOverrides = GameConfigOverrides.none();
    }

    public WaitingConfig withMapId(String value) {
        return new WaitingConfig(value, roster, gameOverrides);
    }

    public WaitingConfig withRoster(WaitingRosterConfig value) {
        return new WaitingConfig(mapId, value, gameOverrides);
    }

    public WaitingConfig withGameOverrides(GameConfigOverrides value) {
        return new WaitingConfig(mapId, roster, value);
    }
}

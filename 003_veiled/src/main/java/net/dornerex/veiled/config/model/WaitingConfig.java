/*
 * Immutable lobby settings pairing a map id with a roster and game overrides. Each with-method
 * returns a copy that differs in one component.
 */
package net.dornerex.veiled.config.model;

public record WaitingConfig(
        String mapId,
        WaitingRosterConfig roster,
        GameConfigOverrides gameOverrides) {
    /**
     * Only the two nested configs are defaulted, so readers never see them null. mapId is kept
     * exactly as given, including null.
     */
    public WaitingConfig {
        if (roster == null) {
            roster = WaitingRosterConfig.empty();
        }

        if (gameOverrides == null) {
            gameOverrides = GameConfigOverrides.none();
        }
    }

    public WaitingConfig withMapId(String value) {
        return new WaitingConfig(
                value,
                roster,
                gameOverrides);
    }

    public WaitingConfig withRoster(WaitingRosterConfig value) {
        return new WaitingConfig(
                mapId,
                value,
                gameOverrides);
    }

    public WaitingConfig withGameOverrides(
            GameConfigOverrides value) {
        return new WaitingConfig(
                mapId,
                roster,
                value);
    }
}

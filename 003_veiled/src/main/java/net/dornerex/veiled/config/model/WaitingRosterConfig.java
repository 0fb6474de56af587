/*
 * Pairs a roster configuration with the preset id it came from and a flag for automatic
 * adaptation.
 */
package net.dornerex.veiled.config.model;

import java.util.Objects;

import net.dornerex.veiled.game.content.role.roster.model.RosterConfiguration;

public record WaitingRosterConfig(
        RosterConfiguration configuration,
        String sourcePresetId,
        boolean automaticallyAdapt) {
    /**
     * The two-argument form enables adaptation exactly when a preset id is passed. The test runs
     * before the compact constructor blanks the id, so a blank id ends up null while adaptation
     * stays on.
     */
    public WaitingRosterConfig(
            RosterConfiguration configuration,
            String sourcePresetId) {
        this(
                configuration,
                sourcePresetId,
                sourcePresetId != null);
    }

    public WaitingRosterConfig {
        Objects.requireNonNull(
                configuration,
                "configuration");

        if (sourcePresetId != null
                && sourcePresetId.isBlank()) {
            sourcePresetId = null;
        }
    }

    public static WaitingRosterConfig empty() {
        return new WaitingRosterConfig(
                RosterConfiguration.empty(),
                null);
    }

    /**
     * Drops the preset id through the two-argument form, so any manual edit turns adaptation off.
     */
    public WaitingRosterConfig customized(
            RosterConfiguration next) {
        return new WaitingRosterConfig(
                next,
                null);
    }
}

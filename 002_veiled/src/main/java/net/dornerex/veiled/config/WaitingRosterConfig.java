/*
 * Pairs a roster configuration with the preset it came from and with whether it follows that
 * preset automatically.
 */
package net.dornerex.veiled.config;

import java.util.Objects;

import net.dornerex.veiled.game.role.RosterConfiguration;

/** Waiting-lobby roster configuration and the preset it was built from, if any. */
public record WaitingRosterConfig(RosterConfiguration configuration, String sourcePresetId,
                                  boolean automaticallyAdapt) {
    public WaitingRosterConfig(RosterConfiguration configuration, String sourcePresetId) {
        // Automatic adaptation is switched on exactly when a non-null preset id is passed, so
        // customized, which passes null, turns it off.
        this(configuration, sourcePresetId, sourcePresetId != null);
    }

    public WaitingRosterConfig {
        Objects.requireNonNull(configuration, "configuration");
        // A blank preset id is stored as null, so readers only need a null check.
        if (sourcePresetId != null && sourcePresetId.isBlank()) sourcePresetId = null;
    }

    public static WaitingRosterConfig empty() {
        return new WaitingRosterConfig(RosterConfiguration.empty(), null);
    }

    /** Manual edits drop the source preset. */
    public WaitingRosterConfig customized(RosterConfiguration next) {
        return new WaitingRosterConfig(next, null);
    }
}

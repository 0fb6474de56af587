/*
 * Closed set of per-instance lifetime rules. Each variant is removed by its own expiry method in
 * StatusService, and DefinitionDefault defers to the definition's StatusExpiry.
 */
package net.dornerex.veiled.game.mechanics.status;

import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;

public sealed interface StatusLifetime
        permits StatusLifetime.DefinitionDefault,
        StatusLifetime.EndOfDay,
        StatusLifetime.AfterNightStep,
        StatusLifetime.SourceDeath {
    record DefinitionDefault() implements StatusLifetime {
    }

    record EndOfDay(int round) implements StatusLifetime {
    }

    record AfterNightStep(int round, ResolutionStep step) implements StatusLifetime {
    }

    record SourceDeath() implements StatusLifetime {
    }
}

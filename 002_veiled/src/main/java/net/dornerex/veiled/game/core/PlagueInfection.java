/*
 * Applies a plague hit as queued effects on a resolution accumulator rather than changing the
 * session directly. Burdeners and Accomplices receive a SPECIAL lethal attempt with NORMAL policy;
 * every other archetype receives a PLAGUE_INFECTED status from the source. infectedBy checks for
 * that status from one specific source.
 */
package net.dornerex.veiled.game.core;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.action.LethalAttempt;
import net.dornerex.veiled.game.action.LethalPolicy;
import net.dornerex.veiled.game.action.ResolutionAccumulator;
import net.dornerex.veiled.game.action.StatusApplication;
import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.status.StatusLifetime;

final class PlagueInfection {
    private PlagueInfection() {
    }

    /**
     * The lookup is keyed by target, status and source, so infections from different sources are
     * found separately.
     */
    static boolean infectedBy(GameSession session, GamePlayer target, UUID source) {
        return session.statuses().find(target, CoreStatuses.PLAGUE_INFECTED, source).isPresent();
    }

    static void apply(ResolutionAccumulator effects, UUID source, GamePlayer target) {
        // Requires the target to have a role; the archetype alone chooses between the two
        // branches.
        RoleArchetype archetype = target.role().definition().archetype();
        if (archetype == RoleArchetype.BURDENER || archetype == RoleArchetype.ACCOMPLICE) {
            effects.lethal(new LethalAttempt(
                    source,
                    target.id(),
                    "plague_infection",
                    AttackKind.SPECIAL,
                    LethalPolicy.NORMAL
            ));
        } else {
            // The status carries value 0 and a SourceDeath lifetime, so it lasts until its source
            // dies.
            effects.status(new StatusApplication(
                    source,
                    target.id(),
                    CoreStatuses.PLAGUE_INFECTED,
                    0,
                    new StatusLifetime.SourceDeath()
            ));
        }
    }
}

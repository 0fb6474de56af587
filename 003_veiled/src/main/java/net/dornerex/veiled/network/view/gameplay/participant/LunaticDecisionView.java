/*
 * Describes one observed night decision attributed to a source player, with a revision counter,
 * the apparent ability, state, lock and chosen target. killBadgeTargets is copied to an immutable
 * list, so a null list or null entry throws.
 */
package net.dornerex.veiled.network.view.gameplay.participant;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;

public record LunaticDecisionView(
    UUID observationId,
    UUID sourcePlayer,
    int round,
    long revision,
    String apparentAbilityId,
    String actionNameKey,
    String presentationId,
    NightDecisionState state,
    boolean locked,
    AbilityTargetData target,
    List<UUID> killBadgeTargets
) {
    public LunaticDecisionView {
        killBadgeTargets = List.copyOf(killBadgeTargets);
    }
}

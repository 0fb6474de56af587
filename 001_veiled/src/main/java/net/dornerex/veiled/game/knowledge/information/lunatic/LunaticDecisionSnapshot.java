/*
 * Holds an immutable record of one lunatic night decision as the observer sees it, with a revision
 * counter. The constructor enforces that a target exists only for a selection, and sameInput
 * decides whether a newer snapshot changes anything visible.
 */
package net.dornerex.veiled.game.knowledge.information.lunatic;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.action.night.NightDecisionState;

public record LunaticDecisionSnapshot(
        LunaticDecisionKey key,
        String apparentAbilityId,
        String actionNameKey,
        String presentationId,
        NightDecisionState state,
        AbilityTarget target,
        List<UUID> killBadgeTargets,
        boolean locked,
        DecisionOrigin origin,
        long revision) {
    public LunaticDecisionSnapshot {
        Objects.requireNonNull(key);
        Objects.requireNonNull(state);
        Objects.requireNonNull(origin);
        // List.copyOf takes a fixed copy and throws on a null list or null elements, so callers'
        // later edits cannot leak in.
        killBadgeTargets = List.copyOf(killBadgeTargets);
        // A target must be present exactly when the state is SELECTED; a non-SELECTED state with a
        // target, or SELECTED without one, is rejected.
        if ((state == NightDecisionState.SELECTED) != (target != null)) {
            throw new IllegalArgumentException("Decision target mismatch");
        }
        if (state != NightDecisionState.SELECTED && !killBadgeTargets.isEmpty()) {
            throw new IllegalArgumentException("Unselected badges");
        }
    }

    /**
     * Compares only the visible content: key, locked, origin and revision are ignored, so the
     * caller checks a lock-only change separately.
     */
    public boolean sameInput(LunaticDecisionSnapshot other) {
        return other != null
                && state == other.state
                && Objects.equals(target, other.target)
                && apparentAbilityId.equals(other.apparentAbilityId)
                && actionNameKey.equals(other.actionNameKey)
                && presentationId.equals(other.presentationId)
                && killBadgeTargets.equals(other.killBadgeTargets);
    }
}

/*
 * Computes an ability's target spec from the current game state instead of fixing it in advance.
 * The two factories wrap a base spec and add exclusions drawn from the session ledger or from the
 * actor's role memory.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.session.state.GameSession;

@FunctionalInterface
public interface TargetSpecResolver {
    TargetSpec resolve(TargetSpecContext context);

    /**
     * Excludes every explicit player the actor selected with this ability in both of the
     * previous two rounds.
     */
    static TargetSpecResolver excludingThirdConsecutiveSelection(TargetSpec spec) {
        return context -> {
            GameSession session = context.session();
            Optional<AbilityDecisionRecord> previous = session.ledger().selectedAbilityDecision(
                    session.round() - 1, context.actor().id(), context.ability().instanceId());
            Optional<AbilityDecisionRecord> beforePrevious = session.ledger().selectedAbilityDecision(
                    session.round() - 2, context.actor().id(), context.ability().instanceId());
            // Without a recorded selection in both rounds, the base spec is returned unchanged.
            // Otherwise matches are appended after its existing exclusions, so previous targets
            // [A, B] and earlier targets [B, C] add only B.
            if (previous.isEmpty() || beforePrevious.isEmpty()) return spec;
            List<UUID> previousTargets = previous.get().target().explicitPlayers();
            List<UUID> beforePreviousTargets = beforePrevious.get().target().explicitPlayers();
            ArrayList<TargetExclusion> exclusions = new ArrayList<>(spec.exclusions());
            for (UUID target : previousTargets) {
                if (beforePreviousTargets.contains(target)) {
                    exclusions.add(new TargetExclusion(target, "tooltip.veiled.target.third_consecutive"));
                }
            }
            return spec.withExclusions(exclusions);
        };
    }

    /** Excludes the player stored under the given key in the actor's role memory, if any. */
    static TargetSpecResolver excludingRoleMemory(TargetSpec spec,
            MemoryKey<UUID> key) {
        return context -> {
            Optional<UUID> previous = context.actor().role().memory().get(key);
            HashSet<UUID> excluded = new HashSet<>(spec.excludedPlayers());
            previous.ifPresent(excluded::add);
            // Going through withExcludedPlayers gives every exclusion the generic excluded reason
            // key, including those already in the spec, and the set merge drops a duplicate of the
            // stored player.
            return spec.withExcludedPlayers(excluded);
        };
    }
}

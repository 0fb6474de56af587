/*
 * Manages abilities that a Borrow fact grants a living Grave Robber for one round. apply creates
 * and attaches the ability instance, expire removes grants whose round has passed or whose owner
 * died or left the role, and the available and borrowed queries read the grant and expired ids. A
 * past-round check can still accept an expired instance when the ledger shows the owner selected
 * it in that round.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.roles.policies.BorrowableAbilities;
import net.dornerex.veiled.game.history.action.AbilityDecisionRecord;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.session.state.GameSession;

/// Contains Grave Robber borrowed abilities. It owns one-round borrowed-ability grants for a living Grave Robber.
final class BorrowedAbilityGrants {
    private final GameSession session;
    /**
     * Borrows already handled; a repeated apply is ignored, including one whose first call granted
     * nothing because the owner was dead.
     */
    private final Set<SelectedRoleState.Borrow> consumed = new HashSet<>();
    private final Map<UUID, SelectedRoleState.Borrow> grants = new LinkedHashMap<>();
    /**
     * Ids of removed grants are kept so available stays false after the grant map forgets them.
     */
    private final Set<UUID> expired = new HashSet<>();

    BorrowedAbilityGrants(GameSession session) {
        this.session = session;
    }

    void apply(SelectedRoleState.Borrow grantedBorrow) {
        // The borrow is marked handled before any check, so the ability id check and the owner
        // check act only on its first call.
        if (!consumed.add(grantedBorrow)) {
            return;
        }
        if (!BorrowableAbilities.IDS.contains(grantedBorrow.ability())) {
            throw new IllegalArgumentException("Unsupported borrowed ability " + grantedBorrow.ability());
        }
        var owner = session.player(grantedBorrow.owner());
        if (!owner.alive() || !owner.role().definition().id().equals("grave_robber")) {
            return;
        }
        var ability = session.newAbilityInstance(owner, session.content().ability(grantedBorrow.ability()));
        owner.abilities().add(ability);
        grants.put(ability.instanceId(), grantedBorrow);
    }

    void expire() {
        // A copy is iterated because the loop removes entries from grants.
        for (var entry : List.copyOf(grants.entrySet())) {
            var borrow = entry.getValue();
            var owner = session.player(borrow.owner());
            // A borrow for round 3 survives through round 3 and is removed when the session round
            // is 4, or earlier if the owner dies or changes role.
            if (borrow.round() < session.round() || !owner.alive() || !owner.role().definition().id().equals("grave_robber")) {
                session.actions().invalidateAbility(entry.getKey());
                owner.abilities().removeIf(ability -> ability.instanceId().equals(entry.getKey()));
                grants.remove(entry.getKey());
                expired.add(entry.getKey());
            }
        }
    }

    boolean available(AbilityInstance ability) {
        var borrow = grants.get(ability.instanceId());
        // Instances never borrowed count as available; a borrowed one only in its own round and
        // never after expiry.
        return !expired.contains(ability.instanceId()) && (borrow == null || borrow.round() == session.round());
    }

    boolean available(AbilityInstance ability, int round) {
        if (available(ability)) {
            return true;
        }
        // Fallback for checking a past round: the instance still counts when a Borrow for that
        // round names its ability id and the borrow's owner selected this very instance in that
        // round.
        return session.ledger().factValues(SelectedRoleState.Borrow.class).stream()
                .anyMatch(borrow -> borrow.round() == round
                        && borrow.ability().equals(ability.definition().id())
                        && session.ledger().abilityDecisionsInRound(round).stream()
                        .anyMatch(decision -> decision.abilityInstanceId().equals(ability.instanceId())
                                && decision.actor().equals(borrow.owner())
                                && decision.kind() == AbilityDecisionRecord.DecisionKind.SELECTED));
    }

    /**
     * True only while the grant is live; expire removes the entry.
     */
    boolean borrowed(AbilityInstance ability) {
        return grants.containsKey(ability.instanceId());
    }
}

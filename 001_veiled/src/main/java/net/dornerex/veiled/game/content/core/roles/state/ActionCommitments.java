/*
 * Tracks which ledger Suppression and Redirect facts have been spent on active-night abilities,
 * for one session. suppress is asked per actor and ability and spends one matching Suppression.
 * rewrite moves a single-player target to a Redirect's destination and holds a Redirected fact as
 * pending; finishRewrite must then be called with the same ability instance id to either publish
 * that fact or release the redirect for another use. Ledger facts are never removed; spending is
 * tracked only in these in-memory sets.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTargetValidator;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionAccumulator;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/// Contains selected-role action outcomes that modify another ability. It owns suppression and redirection resolution state.
final class ActionCommitments {
    private final GameSession session;
    /**
     * Facts already used; a fact counts at most once while this object lives.
     */
    private final Set<SelectedRoleState.Suppression> consumedSuppressions = new HashSet<>();
    private final Set<SelectedRoleState.Redirect> consumedRedirects = new HashSet<>();
    /**
     * Keyed by ability instance id; each entry holds the redirect used and the Redirected fact to
     * publish if the action succeeds.
     */
    private final Map<UUID, Map.Entry<SelectedRoleState.Redirect, SelectedRoleState.Redirected>> pendingRewrites = new HashMap<>();

    ActionCommitments(GameSession session) {
        this.session = session;
    }

    boolean suppress(GamePlayer actor, AbilityInstance ability) {
        if (ability.definition().trigger() != AbilityTrigger.ACTIVE_NIGHT) {
            return false;
        }
        // add returns false for a fact already spent, so one Suppression blocks one ability: an
        // actor using two active-night abilities in a round needs two Suppression facts to lose
        // both.
        for (var fact : session.ledger().factValues(SelectedRoleState.Suppression.class)) {
            if (fact.target().equals(actor.id())
                    && fact.round() == session.round()
                    && consumedSuppressions.add(fact)) {
                return true;
            }
        }
        return false;
    }

    AbilityIntent rewrite(AbilityIntent intent, AbilityInstance ability, int selectedRound, TargetSpec selectionTargetSpec) {
        if (ability.definition().trigger() != AbilityTrigger.ACTIVE_NIGHT
                || ability.nature() == AbilityNature.APPARENT
                || intent.target().explicitPlayers().size() != 1
        ) {
            return intent;
        }
        var selected = intent.target().explicitPlayers().getFirst();
        for (var redirect : session.ledger().factValues(SelectedRoleState.Redirect.class)) {
            // Redirects match on the round the choice was made in, not the current session round.
            if (redirect.dueRound() != selectedRound
                    || consumedRedirects.contains(redirect)
                    || !redirect.from().equals(selected)) {
                continue;
            }
            var rewritten = intent.target().replaceSinglePlayer(redirect.to());
            var actor = session.player(intent.actorId());
            // The target spec captured at selection wins; it is rebuilt from the ability only when
            // none was passed.
            var targetSpec = selectionTargetSpec != null
                    ? selectionTargetSpec
                    : ability.definition().effectiveTargetSpec(new TargetSpecContext(session, actor, ability));
            // Both the original and the new target must be valid at resolution; if either fails,
            // the loop goes on and another redirect from the same player may still apply.
            if (AbilityTargetValidator.validAtResolution(session, actor, ability, targetSpec, intent.target(), selectedRound)
                    && AbilityTargetValidator.validAtResolution(session, actor, ability, targetSpec, rewritten, selectedRound)) {
                consumedRedirects.add(redirect);
                // The selection id is the locked decision for this ability in that round, or the
                // ability instance id when no locked decision exists.
                var selectionId = session.ledger().factValues(SelectedRoleState.LockedDecision.class).stream()
                        .filter(locked -> locked.round() == selectedRound && locked.ability().equals(intent.abilityInstanceId()))
                        .map(SelectedRoleState.LockedDecision::decisionId)
                        .findFirst()
                        .orElse(intent.abilityInstanceId());
                pendingRewrites.put(
                        intent.abilityInstanceId(),
                        Map.entry(redirect, new SelectedRoleState.Redirected(selectionId, redirect.source(), selected, redirect.to(), selectedRound))
                );
                return new AbilityIntent(intent.actorId(), intent.abilityInstanceId(), rewritten);
            }
        }
        return intent;
    }

    void finishRewrite(UUID ability, boolean succeeded, ResolutionAccumulator output) {
        // Removing the entry means a second call for the same ability does nothing.
        var pending = pendingRewrites.remove(ability);
        if (pending == null) {
            return;
        }
        if (succeeded) {
            output.causalFact(pending.getValue());
        } else {
            // A failed action frees the redirect again so a later rewrite can use it; its
            // Redirected fact is dropped.
            consumedRedirects.remove(pending.getKey());
        }
    }
}

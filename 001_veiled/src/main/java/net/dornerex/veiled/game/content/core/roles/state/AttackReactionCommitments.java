/*
 * Turns selected-role ledger facts into consequences once attacks are known. reactToAttacks checks
 * each current-round Guard against this round's AttackReception facts and, when the guarded player
 * took a demon night kill, poisons one random living Bad-team player. takeRetaliations turns each
 * due Retaliation into at most one lethal attempt on a random living voter and records the
 * outcome; the caller must carry out the returned attempts. The consumed sets stop a repeated call
 * from firing the same guard or retaliation twice.
 */
package net.dornerex.veiled.game.content.core.roles.state;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.core.CoreStatuses;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.life.AttackReception;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalAttempt;
import net.dornerex.veiled.game.mechanics.action.effect.life.LethalPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectProvenance;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;
import net.dornerex.veiled.game.mechanics.status.StatusLifetime;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/// Contains selected-role attack reactions. It owns Vigilant guard-to-attack reactions and Vendetta retaliation once per selected guard or vote.
final class AttackReactionCommitments {
    private final GameSession session;
    private final Set<SelectedRoleState.Guard> consumedGuards = new HashSet<>();
    private final Set<SelectedRoleState.Retaliation> consumedRetaliations = new HashSet<>();

    AttackReactionCommitments(GameSession session) {
        this.session = session;
    }

    void reactToAttacks() {
        var attacks = session.ledger().factValues(AttackReception.class).stream()
                .filter(attack -> attack.round() == session.round())
                .toList();
        for (var guard : session.ledger().factValues(SelectedRoleState.Guard.class)) {
            // A guard fires only in its own round, only once, and only when its target received a
            // DEMON_NIGHT_KILL this round; other attack kinds do not trigger it.
            if (guard.round() != session.round()
                    || consumedGuards.contains(guard)
                    || attacks.stream().noneMatch(attack -> attack.recipient().equals(guard.target()) && attack.kind() == AttackKind.DEMON_NIGHT_KILL)) {
                continue;
            }
            // The guard is spent before the empty check, so a guard that finds no living Bad
            // player does not try again on a later call.
            consumedGuards.add(guard);
            // Seat order gives the random choice a stable list to pick from.
            var evil = session.playersBySeat().stream()
                    .filter(GamePlayer::alive)
                    .filter(player -> player.effectiveTeam() == Team.BAD)
                    .toList();
            if (evil.isEmpty()) {
                continue;
            }
            var poisoned = session.random().choose(evil);
            session.ledger().causalFact(session.factContext(), new SelectedRoleState.VigilantTriggered(guard, poisoned.id()));
            // Poison of strength 1 ends at the end of the next day: a guard triggered in round 4
            // poisons until EndOfDay(5).
            session.statuses().apply(
                    new StatusApplication(
                            guard.source(),
                            poisoned.id(),
                            CoreStatuses.POISONED,
                            1,
                            new StatusLifetime.EndOfDay(session.round() + 1)
                    ),
                    new EffectProvenance(
                            guard.source(),
                            UUID.nameUUIDFromBytes(guard.toString().getBytes(StandardCharsets.UTF_8)),
                            "vigilant_guard"
                    )
            );
        }
    }

    List<LethalAttempt> takeRetaliations() {
        var result = new ArrayList<LethalAttempt>();
        for (var retaliation : session.ledger().factValues(SelectedRoleState.Retaliation.class)) {
            // A retaliation from a later round is skipped without being spent, so it is taken once
            // its round arrives; earlier rounds are still taken.
            if (retaliation.round() > session.round() || !consumedRetaliations.add(retaliation)) {
                continue;
            }
            var candidates = session.playersBySeat().stream()
                    .filter(GamePlayer::alive)
                    .map(GamePlayer::id)
                    .filter(retaliation.voters()::contains)
                    .toList();
            // With no living voter the retaliation is still spent and recorded as resolved with no
            // target, and no attempt is returned.
            var selected = candidates.isEmpty() ? null : session.random().choose(candidates);
            session.ledger().causalFact(session.factContext(), new SelectedRoleState.RetaliationResolved(retaliation, selected));
            if (selected != null) {
                result.add(new LethalAttempt(
                        retaliation.source(),
                        selected,
                        "vendetta_retaliation",
                        AttackKind.ABILITY_KILL,
                        LethalPolicy.NORMAL,
                        retaliation.role()
                ));
            }
        }
        return result;
    }

    /**
     * Unlike takeRetaliations this ignores the round, so a retaliation scheduled for a later round
     * already counts as pending.
     */
    boolean hasPendingRetaliation() {
        return session.ledger().factValues(SelectedRoleState.Retaliation.class).stream()
                .anyMatch(retaliation -> !consumedRetaliations.contains(retaliation)
                        && retaliation.voters().stream().anyMatch(id -> session.player(id).alive()));
    }
}

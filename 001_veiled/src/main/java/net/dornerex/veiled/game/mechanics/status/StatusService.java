/*
 * Applies, finds, removes and expires the status instances held in each player's status collection
 * for one game session. apply checks that the status source matches the provenance actor, refuses
 * poison on poison-immune targets, and replaces an earlier instance of the same definition from
 * the same source. The expire methods each handle one lifetime variant, while advanceRound counts
 * down round-based definitions. Every expiry removal is written to the session audit log, but the
 * remove methods are not.
 */
package net.dornerex.veiled.game.mechanics.status;

import java.util.Iterator;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.action.effect.status.StatusApplication;
import net.dornerex.veiled.game.mechanics.action.resolution.EffectProvenance;
import net.dornerex.veiled.game.mechanics.schedule.PhaseOccurrence;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public final class StatusService {
    private final GameSession session;

    public StatusService(GameSession session) {
        this.session = session;
    }

    /**
     * Returns false, changing nothing, only for poison on an immune target, and true otherwise.
     * The source check throws first, so a mismatched application never touches the target.
     */
    public boolean apply(StatusApplication application, EffectProvenance provenance) {
        if (!application.source().equals(provenance.actor())) {
            throw new IllegalArgumentException("Status source does not match effect provenance");
        }
        GamePlayer target = session.player(application.target());
        // Immunity is read from the target's current statuses, so it blocks new poison but leaves
        // a poison already held in place.
        if (application.status().flags().contains(StatusFlag.POISONED)
                && hasFlag(target, StatusFlag.POISON_IMMUNE)) {
            return false;
        }
        // Removing before adding keeps one instance per definition and source actor through this
        // path. The new one takes the current round and a fresh duration, and instances from other
        // sources stay.
        target.statuses().removeIf(status -> status.definition().equals(application.status())
                && status.source().actor().equals(application.source()));
        target.statuses().add(new StatusInstance(
                application.status(),
                provenance,
                session.round(),
                application.duration(),
                application.lifetime()
        ));
        session.audit("status_applied", application.target() + ":" + application.status().id());
        return true;
    }

    /**
     * When several sources applied the same definition, this returns the first in the collection's
     * iteration order.
     */
    public Optional<StatusInstance> find(GamePlayer player, StatusDefinition definition) {
        return player.statuses().stream().filter(status -> status.definition().equals(definition)).findFirst();
    }

    public Optional<StatusInstance> find(GamePlayer player, StatusDefinition definition, UUID source) {
        return player.statuses().stream()
                .filter(status -> status.definition().equals(definition) && status.source().actor().equals(source))
                .findFirst();
    }

    public void remove(GamePlayer player, StatusDefinition definition) {
        player.statuses().removeIf(status -> status.definition().equals(definition));
    }

    public void remove(GamePlayer player, StatusDefinition definition, UUID source) {
        player.statuses().removeIf(status ->
                status.definition().equals(definition) && status.source().actor().equals(source));
    }

    /**
     * The narrowest removal: it matches only the instance from that source applied in that exact
     * round.
     */
    public void remove(GamePlayer player, StatusDefinition definition, UUID source, int appliedRound) {
        player.statuses().removeIf(status ->
                status.definition().equals(definition)
                        && status.source().actor().equals(source)
                        && status.appliedRound() == appliedRound);
    }

    /**
     * True when any held instance's definition lists the flag, whatever its lifetime or remaining
     * rounds.
     */
    public boolean hasFlag(GamePlayer player, StatusFlag flag) {
        return player.statuses().stream().anyMatch(status -> status.definition().flags().contains(flag));
    }

    /**
     * Session suppressions for the same point are expired first. Only DefinitionDefault lifetimes
     * are checked, so an instance with an explicit lifetime stays even when its definition names
     * this expiry.
     */
    public void expire(StatusExpiry expiry) {
        session.suppressions().expire(expiry);
        for (GamePlayer player : session.players()) {
            boolean removed = player.statuses().removeIf(status ->
                    status.lifetime() instanceof StatusLifetime.DefinitionDefault
                            && status.definition().expiry() == expiry);
            // Audits once per player, not once per removed instance.
            if (removed) {
                session.audit("status_expired", player.id() + ":" + expiry);
            }
        }
    }

    /**
     * Removes EndOfDay lifetimes whose round equals the given round exactly; instances for any
     * other round, earlier ones included, remain.
     */
    public void expireEndOfDay(int round) {
        for (GamePlayer player : session.players()) {
            boolean removed = player.statuses().removeIf(status ->
                    status.lifetime() instanceof StatusLifetime.EndOfDay end && end.round() == round);
            if (removed) {
                session.audit("status_expired", player.id() + ":END_OF_DAY:" + round);
            }
        }
    }

    public void expireAfterNightStep(int round, ResolutionStep step) {
        for (GamePlayer player : session.players()) {
            // An instance goes when the schedule's isDue reports its stored round and step as due
            // at the given round and step.
            boolean removed = player.statuses().removeIf(status ->
                    status.lifetime() instanceof StatusLifetime.AfterNightStep after
                            && session.schedule().isDue(
                            PhaseOccurrence.nightStep(after.round(), after.step()),
                            PhaseOccurrence.nightStep(round, step)
                    ));
            if (removed) {
                session.audit("status_expired", player.id() + ":" + step + ":" + round);
            }
        }
    }

    /**
     * Removes only SourceDeath lifetimes whose provenance actor is the given player, checking
     * every player, the source included.
     */
    public void expireSourceDeath(UUID sourceActor) {
        for (GamePlayer player : session.players()) {
            boolean removed = player.statuses().removeIf(status ->
                    status.lifetime() instanceof StatusLifetime.SourceDeath
                            && status.source().actor().equals(sourceActor));
            if (removed) {
                session.audit("status_source_expired", sourceActor + ":" + player.id());
            }
        }
    }

    /**
     * Counts down every instance whose definition expiry is AFTER_ROUNDS, whatever its lifetime
     * variant. Example: duration 2 leaves 1 after the first call and is removed on the second;
     * duration 0 is removed on the first call.
     */
    public void advanceRound() {
        for (GamePlayer player : session.players()) {
            // An explicit iterator allows removal from the same collection while walking it.
            Iterator<StatusInstance> iterator = player.statuses().iterator();
            while (iterator.hasNext()) {
                StatusInstance status = iterator.next();
                if (status.definition().expiry() != StatusExpiry.AFTER_ROUNDS) {
                    continue;
                }
                status.decrementRound();
                if (status.remainingRounds() <= 0) {
                    session.audit("status_expired", player.id() + ":" + status.definition().id());
                    iterator.remove();
                }
            }
        }
    }
}

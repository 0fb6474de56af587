/*
 * Defines the closed set of game events, and GameEventBus maps each kind to exactly one ability
 * trigger. Most records only carry values. PlayerDied and PlayerExecuted read their fields from a
 * wrapped record, and a few constructors reject inconsistent input.
 */
package net.dornerex.veiled.game.event;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.death.DeathRecord;
import net.dornerex.veiled.game.death.DeathSource;
import net.dornerex.veiled.game.history.ExecutionRecord;
import net.dornerex.veiled.game.history.RoleSnapshot;
import net.dornerex.veiled.game.meeting.VoteIntent;
import net.dornerex.veiled.game.meeting.VoteProgress;

/**
 * GameEventBus.triggerMatches switches over this type with no default, so adding a record here
 * without a matching case there fails to compile.
 */
public sealed interface GameEvent
        permits GameEvent.GameStarted, GameEvent.MorningStarted, GameEvent.MeetingStarted,
        GameEvent.EveningStarted, GameEvent.PlayerDied, GameEvent.AbilityResolved,
        GameEvent.EarlyEndCalled, GameEvent.DeathsFinalized, GameEvent.PlayerExecuted,
        GameEvent.PlayerNominated, GameEvent.PlayerAddedToExecutionBoard, GameEvent.VoteLocked,
        GameEvent.VoteProgressed, GameEvent.MeetingEnded, GameEvent.PlayerRevived, GameEvent.RoleChanged,
        GameEvent.NightStep {
    record GameStarted() implements GameEvent {
    }

    record MorningStarted(int round) implements GameEvent {
    }

    record MeetingStarted(int round) implements GameEvent {
    }

    record EveningStarted(int round) implements GameEvent {
    }

    /**
     * Wraps one DeathRecord and keeps no state of its own; every accessor below reads straight
     * from it.
     */
    record PlayerDied(DeathRecord death) implements GameEvent {
        public UUID player() {
            return death.victim();
        }

        public DeathCause cause() {
            return death.cause();
        }

        public MatchPhase phase() {
            return death.phase();
        }

        public List<DeathSource> sources() {
            return death.sources();
        }

        public RoleSnapshot victimRole() {
            return death.victimRole();
        }

        public int livingBeforeBatch() {
            return death.livingBeforeBatch();
        }

        public int livingAfterBatch() {
            return death.livingAfterBatch();
        }

        public boolean causedByInstigatorKill() {
            return death.causedByInstigatorKill();
        }
    }

    record AbilityResolved(UUID actor, UUID abilityInstanceId, String abilityId,
            List<UUID> explicitTargets) implements GameEvent {
        /**
         * Null ids are rejected. List.copyOf keeps an unmodifiable copy and also throws on a null
         * list or a null target, so targets() always works on a non-null list.
         */
        public AbilityResolved {
            Objects.requireNonNull(actor);
            Objects.requireNonNull(abilityInstanceId);
            Objects.requireNonNull(abilityId);
            explicitTargets = List.copyOf(explicitTargets);
        }

        /**
         * Only the explicit targets given at construction are checked.
         */
        public boolean targets(UUID playerId) {
            return explicitTargets.contains(playerId);
        }
    }

    record EarlyEndCalled(UUID caller) implements GameEvent {
    }

    record DeathsFinalized(List<DeathRecord> deaths) implements GameEvent {
        /**
         * The copy is taken first so the checks run on the stored list. A batch must be non-empty
         * and every record must share the first record's batchId. Example: batch ids 7 and 7 pass,
         * while 7 and 8 throw.
         */
        public DeathsFinalized {
            deaths = List.copyOf(deaths);
            if (deaths.isEmpty()) {
                throw new IllegalArgumentException("DeathsFinalized requires at least one death");
            }
            long batchId = deaths.getFirst().batchId();
            if (deaths.stream().anyMatch(death -> death.batchId() != batchId)) {
                throw new IllegalArgumentException("DeathsFinalized must contain one death batch");
            }
        }

        /**
         * The first element always exists because the constructor rejects an empty list, and its
         * batchId equals that of every other record.
         */
        public long batchId() {
            return deaths.getFirst().batchId();
        }
    }

    record PlayerExecuted(ExecutionRecord execution) implements GameEvent {
        /**
         * Only an execution that ended in death can become this event; a failed execution throws
         * here.
         */
        public PlayerExecuted {
            Objects.requireNonNull(execution);
            if (!execution.died()) {
                throw new IllegalArgumentException("PlayerExecuted requires a successful execution death");
            }
        }

        public UUID player() {
            return execution.player();
        }

        public RoleSnapshot executedRole() {
            return execution.executedRole();
        }
    }

    record PlayerNominated(
            UUID nominator,
            UUID nominee,
            int round,
            long nominationId) implements GameEvent {
    }
    record PlayerAddedToExecutionBoard(UUID player, long nominationId) implements GameEvent {
    }
    record VoteLocked(
            UUID voter,
            UUID nominee,
            long nominationId,
            VoteIntent intent,
            boolean baseYes) implements GameEvent {
    }

    /**
     * Keeps both the earlier and the new progress in one event.
     */
    record VoteProgressed(UUID nominee, VoteProgress previous, VoteProgress current)
            implements GameEvent {
    }

    record MeetingEnded(int round, int executionAttempts) implements GameEvent {
    }

    record PlayerRevived(UUID player) implements GameEvent {
    }

    record RoleChanged(UUID player, String previousRole, String newRole) implements GameEvent {
    }
    /**
     * Carries the night round and its resolution step, and matches the each-night trigger.
     */
    record NightStep(int round, ResolutionStep step) implements GameEvent {
    }
}

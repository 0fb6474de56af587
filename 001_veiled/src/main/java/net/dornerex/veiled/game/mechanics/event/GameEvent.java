/*
 * Defines the closed set of game events that abilities can trigger on. Because the interface is
 * sealed, GameEventBus can switch over every case with no default branch, so a new event type must
 * also get a trigger mapping there. Most records are plain data. The two that carry lists copy
 * them on construction, and three check their invariants when they are built.
 */
package net.dornerex.veiled.game.mechanics.event;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.life.ExecutionRecord;
import net.dornerex.veiled.game.history.role.RoleSnapshot;
import net.dornerex.veiled.game.mechanics.ability.policy.ResolutionStep;
import net.dornerex.veiled.game.mechanics.death.model.DeathCause;
import net.dornerex.veiled.game.mechanics.death.model.DeathRecord;
import net.dornerex.veiled.game.mechanics.death.model.DeathSource;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteProgress;
import net.dornerex.veiled.game.session.state.MatchPhase;

public sealed interface GameEvent permits
  GameEvent.GameStarted,
  GameEvent.MorningStarted,
  GameEvent.MeetingStarted,
  GameEvent.EveningStarted,
  GameEvent.PlayerDied,
  GameEvent.AbilityResolved,
  GameEvent.EarlyEndCalled,
  GameEvent.DeathsFinalized,
  GameEvent.PlayerExecuted,
  GameEvent.PlayerNominated,
  GameEvent.PlayerAddedToExecutionBoard,
  GameEvent.VoteLocked,
  GameEvent.VoteProgressed,
  GameEvent.MeetingEnded,
  GameEvent.ExecutionBoardFinalized,
  GameEvent.PlayerRevived,
  GameEvent.RoleChanged,
  GameEvent.NightStep {
  record GameStarted() implements GameEvent {}

  record MorningStarted(int round) implements GameEvent {}

  record MeetingStarted(int round) implements GameEvent {}

  record EveningStarted(int round) implements GameEvent {}

  /**
   * Wraps one death record and forwards its fields through accessors, so trigger rules can read
   * victim, cause, phase and batch counts straight from the event.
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

  record AbilityResolved(
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    List<UUID> explicitTargets
  ) implements GameEvent {
    /**
     * Null checks cover the three identifiers. List.copyOf makes an immutable copy and throws on a
     * null list or null element, so later changes to the caller's list cannot reach the event.
     */
    public AbilityResolved {
      Objects.requireNonNull(actor);
      Objects.requireNonNull(abilityInstanceId);
      Objects.requireNonNull(abilityId);
      explicitTargets = List.copyOf(explicitTargets);
    }

    /**
     * Tests only the explicit target list. Because the list is immutable, passing null throws
     * NullPointerException instead of returning false.
     */
    public boolean targets(UUID playerId) {
      return explicitTargets.contains(playerId);
    }
  }

  record EarlyEndCalled(UUID caller) implements GameEvent {}

  record DeathsFinalized(List<DeathRecord> deaths) implements GameEvent {
    /**
     * The copy is made before the checks, so they run on the stored list. An empty list is
     * rejected, and every death must share the first death's batch id; for example ids 7, 7, 8
     * fail on the third death.
     */
    public DeathsFinalized {
      deaths = List.copyOf(deaths);
      if (deaths.isEmpty()) throw new IllegalArgumentException(
        "DeathsFinalized requires at least one death"
      );
      var batchId = deaths.getFirst().batchId();
      if (
        deaths.stream().anyMatch(death -> death.batchId() != batchId)
      ) throw new IllegalArgumentException(
        "DeathsFinalized must contain one death batch"
      );
    }

    /**
     * Reads the first death because the constructor has already guaranteed at least one death and
     * a single shared batch id.
     */
    public long batchId() {
      return deaths.getFirst().batchId();
    }
  }

  record PlayerExecuted(ExecutionRecord execution) implements GameEvent {
    /**
     * Rejects a null record and any execution whose died flag is false, so every PlayerExecuted
     * stands for a player who actually died from it.
     */
    public PlayerExecuted {
      Objects.requireNonNull(execution);
      if (!execution.died()) throw new IllegalArgumentException(
        "PlayerExecuted requires a successful execution death"
      );
    }

    public UUID player() {
      return execution.player();
    }

    public RoleSnapshot executedRole() {
      return execution.executedRole();
    }
  }

  /**
   * The same nominationId field also appears on PlayerAddedToExecutionBoard and VoteLocked.
   */
  record PlayerNominated(
    UUID nominator,
    UUID nominee,
    int round,
    long nominationId
  ) implements GameEvent {}

  record PlayerAddedToExecutionBoard(
    UUID player,
    long nominationId
  ) implements GameEvent {}

  record VoteLocked(
    UUID voter,
    UUID nominee,
    long nominationId,
    VoteIntent intent,
    boolean baseYes
  ) implements GameEvent {}

  /**
   * Carries both the previous and the current progress, so a listener can compare them without
   * keeping its own history.
   */
  record VoteProgressed(
    UUID nominee,
    VoteProgress previous,
    VoteProgress current
  ) implements GameEvent {}

  record MeetingEnded(
    int round,
    int executionAttempts
  ) implements GameEvent {}

  record ExecutionBoardFinalized(
    int round,
    UUID councillor
  ) implements GameEvent {}

  record PlayerRevived(UUID player) implements GameEvent {}

  record RoleChanged(
    UUID player,
    String previousRole,
    String newRole
  ) implements GameEvent {}

  /**
   * triggerMatches ignores the step value and maps every NightStep to EACH_NIGHT, so any filtering
   * by step has to come from the ability's event rule.
   */
  record NightStep(
    int round,
    ResolutionStep step
  ) implements GameEvent {}
}

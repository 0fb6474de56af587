/*
 * Applies, finds, removes and expires the statuses on a session's players. expire handles
 * DefinitionDefault lifetimes by their definition's expiry, and the other expire methods handle
 * the matching explicit lifetimes. advanceRound counts down every status whose definition uses
 * AFTER_ROUNDS, whatever its lifetime. Apply, expiry and round advance write audit entries; the
 * remove methods do not.
 */
package net.dornerex.veiled.game.status;

import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.action.EffectProvenance;
import net.dornerex.veiled.game.action.StatusApplication;
import net.dornerex.veiled.game.player.GamePlayer;

public final class StatusService {
  private final GameSession session;

  public StatusService(GameSession session) {
    this.session = session;
  }

  /**
   * Replaces instead of stacking: an existing status with the same definition and source actor is
   * dropped first, so reapplying resets the round, duration and lifetime. The same definition from
   * other sources stays.
   */
  public void apply(StatusApplication application, EffectProvenance provenance) {
    // The stored instance keeps the provenance, and later source matches read its actor, so both
    // must agree.
    if (!application.source().equals(provenance.actor())) {
      throw new IllegalArgumentException("Status source does not match effect provenance");
    }
    var target = session.player(application.target());
    target
        .statuses()
        .removeIf(
            status ->
                status.definition().equals(application.status())
                    && status.source().actor().equals(application.source()));
    target
        .statuses()
        .add(
            new StatusInstance(
                application.status(),
                provenance,
                session.round(),
                application.duration(),
                application.lifetime()));
    session.audit("status_applied", application.target() + ":" + application.status().id());
  }

  /**
   * If several sources applied the definition, this returns the first in the player's list order.
   */
  public Optional<StatusInstance> find(GamePlayer player, StatusDefinition definition) {
    return player.statuses().stream()
        .filter(status -> status.definition().equals(definition))
        .findFirst();
  }

  public Optional<StatusInstance> find(
      GamePlayer player, StatusDefinition definition, UUID source) {
    return player.statuses().stream()
        .filter(
            status -> status.definition().equals(definition) && status.sourceActor().equals(source))
        .findFirst();
  }

  /**
   * Matches on definition alone, so it removes instances from every source.
   */
  public void remove(GamePlayer player, StatusDefinition definition) {
    player.statuses().removeIf(status -> status.definition().equals(definition));
  }

  public void remove(GamePlayer player, StatusDefinition definition, UUID source) {
    player
        .statuses()
        .removeIf(
            status ->
                status.definition().equals(definition) && status.sourceActor().equals(source));
  }

  /**
   * All three keys must match, so an instance from the same source applied in another round stays.
   */
  public void remove(
      GamePlayer player, StatusDefinition definition, UUID source, int appliedRound) {
    player
        .statuses()
        .removeIf(
            status ->
                status.definition().equals(definition)
                    && status.sourceActor().equals(source)
                    && status.appliedRound() == appliedRound);
  }

  /**
   * True if any status has the flag, whatever its source or remaining rounds.
   */
  public boolean hasFlag(GamePlayer player, StatusFlag flag) {
    return player.statuses().stream().anyMatch(status -> status.definition().flags().contains(flag));
  }

  /**
   * Suppressions expire first. Then only DefinitionDefault lifetimes whose definition has this
   * expiry are removed, and each player who lost any gets one audit entry.
   */
  public void expire(StatusExpiry expiry) {
    session.suppressions().expire(expiry);
    for (var player : session.players()) {
      boolean removed =
          player.statuses().removeIf(
              status ->
                  status.lifetime() instanceof StatusLifetime.DefinitionDefault
                      && status.definition().expiry() == expiry);
      if (removed) {
        session.audit("status_expired", player.id() + ":" + expiry);
      }
    }
  }

  /** Expire statuses whose lifetime ends with the day of the given round. */
  public void expireEndOfDay(int round) {
    for (var player : session.players()) {
      boolean removed =
          player.statuses().removeIf(status -> {
            StatusLifetime lifetime = status.lifetime();
            // Only this exact round matches. For example, EndOfDay(3) survives expireEndOfDay(2)
            // and is removed by expireEndOfDay(3).
            return lifetime instanceof StatusLifetime.EndOfDay end && end.round() == round;
          });
      if (removed) {
        session.audit("status_expired", player.id() + ":END_OF_DAY:" + round);
      }
    }
  }

  /** Expire statuses whose lifetime ends after the given night step of the given round. */
  public void expireAfterNightStep(int round, ResolutionStep step) {
    for (var player : session.players()) {
      boolean removed =
          player.statuses().removeIf(status -> {
            StatusLifetime lifetime = status.lifetime();
            // Both round and step must match, so the same step on another night leaves the status.
            return lifetime instanceof StatusLifetime.AfterNightStep after
                && after.round() == round
                && after.step() == step;
          });
      if (removed) {
        session.audit("status_expired", player.id() + ":" + step + ":" + round);
      }
    }
  }

  /** Remove statuses that last until their source dies and were applied by the given actor. */
  public void expireSourceDeath(UUID sourceActor) {
    for (var player : session.players()) {
      boolean removed =
          player.statuses().removeIf(
              status ->
                  status.lifetime() instanceof StatusLifetime.SourceDeath
                      && status.sourceActor().equals(sourceActor));
      if (removed) {
        session.audit("status_source_expired", sourceActor + ":" + player.id());
      }
    }
  }

  /**
   * A status created with 2 rounds drops to 1 on the first call and is removed on the second. One
   * created with 0 is removed on the next call.
   */
  public void advanceRound() {
    for (var player : session.players()) {
      // Removes through the iterator so entries can go while the list is being walked.
      var iterator = player.statuses().iterator();
      while (iterator.hasNext()) {
        var status = iterator.next();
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

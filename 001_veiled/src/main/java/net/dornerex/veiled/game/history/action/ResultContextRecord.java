/*
 * Records the context behind a result: its kind, the acting identity, subject identities, ids of
 * affected facts and a rule id.
 */
package net.dornerex.veiled.game.history.action;

import java.util.List;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.role.HistoricalIdentity;

public record ResultContextRecord(
    Kind kind,
    HistoricalIdentity actor,
    List<HistoricalIdentity> subjects,
    List<Long> affectedFactIds,
    String ruleId) implements HistoryFact {

  /**
   * Closed set of situations a context can describe.
   */
  public enum Kind {
    VENDETTA_HOLD,
    GENERAL_OBJECTIVE,
    HITMAN_UNFINISHED,
    DEATH_DEFERRED,
    NIGHT_DEFERRED,
    FOOL_SURVIVAL,
    REDIRECTED_SUCCESSION,
    ABILITY_DEVOURED
  }

  public ResultContextRecord {
    // Both lists are stored as immutable copies.
    subjects = List.copyOf(subjects);
    affectedFactIds = List.copyOf(affectedFactIds);
  }
}

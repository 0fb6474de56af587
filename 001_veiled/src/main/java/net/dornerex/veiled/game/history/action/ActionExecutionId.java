/*
 * Non-null UUID wrapper that links the history facts of one action execution; create() draws a
 * fresh random one.
 */
package net.dornerex.veiled.game.history.action;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record ActionExecutionId(UUID value) implements HistoryFact {

  public ActionExecutionId {
    Objects.requireNonNull(value);
  }

  public static ActionExecutionId create() {
    return new ActionExecutionId(UUID.randomUUID());
  }
}

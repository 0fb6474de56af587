/*
 * Records a cancelled commitment with its actor, ability, selected round and due round.
 */
package net.dornerex.veiled.game.history.action;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record TerminalCancellationRecord(
    String kind,
    UUID commitmentId,
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    int selectedRound,
    int dueRound) implements HistoryFact {}

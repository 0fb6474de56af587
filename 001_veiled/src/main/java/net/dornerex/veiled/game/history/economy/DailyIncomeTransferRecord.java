/*
 * Records an amount moved from payer to recipient as income for one day.
 */
package net.dornerex.veiled.game.history.economy;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record DailyIncomeTransferRecord(UUID payer, UUID recipient, int amount, int day)
    implements HistoryFact {}

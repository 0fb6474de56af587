/*
 * Records a source's ability replacing a lethal outcome for the original victim, naming the
 * replacement type.
 */
package net.dornerex.veiled.game.history.life;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record LethalReplacementRecord(
    int round,
    UUID source,
    String sourceRoleId,
    String abilityId,
    UUID originalVictim,
    String replacementType) implements HistoryFact {}

/*
 * Records that a source's ability replaced a lethal effect on its original victim.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record LethalReplacementRecord(int round, UUID source, String sourceRoleId, String abilityId, UUID originalVictim, String replacementType) { }

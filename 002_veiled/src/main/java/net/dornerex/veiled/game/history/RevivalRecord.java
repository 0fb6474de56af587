/*
 * Records a revival of a target by a source's ability instance.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record RevivalRecord(int round, long tick, UUID source, UUID abilityInstanceId,String abilityId, UUID target) { }

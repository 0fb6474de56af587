/*
 * Records a status applied to a target by an ability instance.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record NightStatusApplicationRecord(int round, long tick, UUID actor,UUID abilityInstanceId, String abilityId,UUID target, String statusId) { }

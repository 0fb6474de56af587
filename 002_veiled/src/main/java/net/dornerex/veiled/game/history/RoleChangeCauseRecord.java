/*
 * Records a player's role change along with the source ability that caused it.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

public record RoleChangeCauseRecord(int round, long tick, UUID player,UUID source, UUID sourceAbilityInstance,String sourceAbilityId, String previousRole, String newRole) { }

/*
 * Records protection that an ability instance placed on a target, along with its lethal attack
 * scope.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.death.LethalAttackScope;

public record NightProtectionRecord(int round, long tick, UUID actor,UUID abilityInstanceId, String abilityId,UUID target, LethalAttackScope scope) { }

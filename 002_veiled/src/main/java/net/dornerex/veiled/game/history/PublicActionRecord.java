/*
 * Records a public ability use by an actor, with its target, round and tick.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.ability.AbilityTarget;

public record PublicActionRecord(int round, long tick, UUID actor,String abilityId, AbilityTarget target) { }

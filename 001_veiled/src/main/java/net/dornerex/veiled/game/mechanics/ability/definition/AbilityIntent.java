package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.UUID;

import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;

/** One actor's use of an ability instance on a target. */
public record AbilityIntent(UUID actorId, UUID abilityInstanceId, AbilityTarget target) {}

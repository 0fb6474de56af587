package net.dornerex.veiled.game.ability;

import java.util.UUID;

/**
 * An actor's choice to use one ability instance on a target, referenced by id.
 */
public record AbilityIntent(UUID actorId, UUID abilityInstanceId, AbilityTarget target) {
}

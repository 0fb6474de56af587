/*
 * Records how a subject's registration resolved for an actor's ability instance check.
 */
package net.dornerex.veiled.game.history;

import java.util.UUID;

import net.dornerex.veiled.game.information.registration.RegistrationResolution;

public record RegistrationCheckRecord(UUID actor, UUID abilityInstanceId, String abilityId, UUID subject, RegistrationResolution resolution) { }

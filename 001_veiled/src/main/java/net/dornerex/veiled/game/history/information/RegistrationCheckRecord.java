/*
 * Records an actor's ability checking how a subject registers, together with the registration
 * resolution that check produced.
 */
package net.dornerex.veiled.game.history.information;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;

public record RegistrationCheckRecord(
    UUID actor,
    UUID abilityInstanceId,
    String abilityId,
    UUID subject,
    RegistrationResolution resolution) implements HistoryFact {}

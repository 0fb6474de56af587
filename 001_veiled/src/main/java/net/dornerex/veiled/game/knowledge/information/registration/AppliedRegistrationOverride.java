/*
 * Records a forced registration identity for one subject and purpose across a range of rounds,
 * kept as a fact in the game history.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.UUID;

import net.dornerex.veiled.game.history.HistoryFact;

public record AppliedRegistrationOverride(
        UUID source,
        UUID subject,
        String sourceAbility,
        RegistrationIdentity identity,
        RegistrationPurpose purpose,
        int fromRound,
        int throughRound,
        int precedence,
        Integer ownerRoleGeneration
) implements HistoryFact {}

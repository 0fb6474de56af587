/*
 * Sealed family of input snapshots; each can produce the candidate values of an information
 * domain. Implementers supply beginEnumeration as resumable ExactWork, and enumerate is the
 * blocking path that starts that work and finishes it at once. Only the types in the permits list
 * can implement it.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;

import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

/**
 * Captured inputs from which a domain's values are enumerated.
 */
public sealed interface DomainInputs permits LiteralInputs, LookoutInputs, PublicNightDomainInputs,
 NobleInputs, PublicInformationDomains.RegisteredRoleInputs, PublicInformationDomains.JugglerInputs,
 PublicInformationDomains.SageInputs, PublicInformationDomains.StewardInputs, PublicInformationDomains.KnightInputs,
 PublicInformationDomains.RoleHolderInputs, PublicInformationDomains.GoodClaimInputs,
 PublicInformationDomains.CandidateRoleInputs, PublicInformationDomains.DreamerPairInputs,
 PublicBooleanDomains.AnyRegistrationInputs, PublicBooleanDomains.SameTeamInputs,
 PublicBooleanDomains.FortuneTellerInputs, PublicBooleanDomains.NearestEvilInputs,
 RegistrationCountDomains.EvilPlayersInputs, PublicNightActionDomains.ChambermaidInputs,
 WorldRecipeInputs {
    /** Begin enumerating the values. */
    ExactWork<List<InformationValue>> beginEnumeration();

    /** Enumerate the values by finishing the enumeration work. */
    default List<InformationValue> enumerate() {
        // Calls beginEnumeration anew on each invocation, so every call starts its own work.
        return beginEnumeration().finish();
    }
}

/*
 * Holds the registrations and unreliability causes behind an observation. The constructor copies
 * both into immutable collections, so null elements are rejected and later changes to the caller's
 * collections do not show through.
 */
package net.dornerex.veiled.game.knowledge.information.delivery;

import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.knowledge.information.registration.RegistrationResolution;

/** Registrations and causes already responsible for an observation's reliability. */
public record InformationProvenance(
        List<RegistrationResolution> registrations, Set<InformationUnreliabilityCause> unreliabilityCauses) {
    public InformationProvenance {
        registrations = List.copyOf(registrations);
        unreliabilityCauses = Set.copyOf(unreliabilityCauses);
    }

    /**
     * Starting provenance with no registrations and no causes; the shortest resolve overload uses
     * it.
     */
    public static InformationProvenance empty() {
        return new InformationProvenance(List.of(), Set.of());
    }
}

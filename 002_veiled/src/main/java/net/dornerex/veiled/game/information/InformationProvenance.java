/*
 * Record pairing the registration resolutions behind a piece of information with the set of causes
 * that made it unreliable; empty() has neither.
 */
package net.dornerex.veiled.game.information;

import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.information.registration.RegistrationResolution;

public record InformationProvenance(
        List<RegistrationResolution> registrations,
        Set<InformationUnreliabilityCause> unreliabilityCauses) {

    /**
     * Both components are replaced with immutable copies, so later changes to the caller's
     * collections do not show through.
     */
    public InformationProvenance {
        registrations = List.copyOf(registrations);
        unreliabilityCauses = Set.copyOf(unreliabilityCauses);
    }

    public static InformationProvenance empty() {
        return new InformationProvenance(List.of(), Set.of());
    }
}

/*
 * Turns integer sets from PublicRosterPossibilities into information domains for the empath,
 * oracle and clockmaker readings. Each method only reads the session from the context, so the
 * offered numbers are exactly what that class computes for the session.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomains;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicRosterPossibilities;
import net.dornerex.veiled.game.mechanics.action.resolution.ResolutionContext;

public final class CoreInformationDomains {
    private CoreInformationDomains() {}

    /**
     * neighbourSlots is passed unchanged to the empath count computation.
     */
    public static InformationDomain empath(ResolutionContext c, int neighbourSlots) {
        return InformationDomains.integers(
                PublicRosterPossibilities.possibleEmpathCounts(c.session(), neighbourSlots));
    }

    public static InformationDomain oracle(ResolutionContext c) {
        return InformationDomains.integers(
                PublicRosterPossibilities.possibleOracleCounts(c.session()));
    }

    public static InformationDomain clockmaker(ResolutionContext c) {
        return InformationDomains.integers(
                PublicRosterPossibilities.possibleClockmakerDistances(c.session()));
    }
}

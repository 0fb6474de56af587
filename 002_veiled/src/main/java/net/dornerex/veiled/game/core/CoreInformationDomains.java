/*
 * Builds integer InformationDomains from the session's public roster possibilities for the empath,
 * oracle and clockmaker readings. These serve as the domains paired with those abilities'
 * observations.
 */
package net.dornerex.veiled.game.core;

import net.dornerex.veiled.game.action.ResolutionContext;
import net.dornerex.veiled.game.information.InformationDomain;
import net.dornerex.veiled.game.information.InformationDomains;
import net.dornerex.veiled.game.information.PublicRosterPossibilities;

public final class CoreInformationDomains {
    private CoreInformationDomains() {}

    /**
     * neighborSlots is the number of distinct living neighbours the empath handler found, from
     * zero to two.
     */
    public static InformationDomain empath(ResolutionContext context, int neighborSlots) {
        return InformationDomains.integers(PublicRosterPossibilities.possibleEmpathCounts(
                context.session(), neighborSlots));
    }

    public static InformationDomain oracle(ResolutionContext context) {
        return InformationDomains.integers(PublicRosterPossibilities.possibleOracleCounts(context.session()));
    }

    public static InformationDomain clockmaker(ResolutionContext context) {
        return InformationDomains.integers(PublicRosterPossibilities.possibleClockmakerDistances(context.session()));
    }
}

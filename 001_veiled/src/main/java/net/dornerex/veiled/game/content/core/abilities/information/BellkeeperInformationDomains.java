/*
 * Builds the answer domain for a night yes/no reading. The captured neighbour set decides whether
 * only "no" is possible. Otherwise the domain offers the true answer and "no", plus "yes" when
 * some role that could be in play is on the BAD team and selects night targets.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.synergy.RoleCapabilities;
import net.dornerex.veiled.game.content.role.synergy.RoleCapability;
import net.dornerex.veiled.game.knowledge.information.domain.InformationDomain;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;

public final class BellkeeperInformationDomains {
    private BellkeeperInformationDomains() {}

    public static InformationDomain forNight(int selectedRound, Set<UUID> neighbours) {
        return (session, request) -> {
            // With no neighbours the list holds only "no", whatever the request's true value is.
            if (neighbours.isEmpty()) return List.of(InformationValue.yesNo(false));
            // A "yes" is only plausible if some possible evil role can pick night targets.
            boolean possibleBadTargeting = session.possibleRoleIds().stream()
                    .map(session.content()::role)
                    .anyMatch(role -> role.team() == Team.BAD
                            && RoleCapabilities.has(role, session.content(),
                            RoleCapability.SELECTS_NIGHT_TARGETS));
            // Insertion order keeps the true value first, and the set drops repeats: a true "no"
            // gives [no] or [no, yes].
            var candidates = new LinkedHashSet<InformationValue>();
            candidates.add(request.mechanicalValue());
            candidates.add(InformationValue.yesNo(false));
            if (possibleBadTargeting) candidates.add(InformationValue.yesNo(true));
            return List.copyOf(candidates);
        };
    }
}

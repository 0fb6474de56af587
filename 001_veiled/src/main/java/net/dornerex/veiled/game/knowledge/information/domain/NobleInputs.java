/*
 * Enumerates Noble values by checking every 3-player combination of the eligible players. A triple
 * is kept when some choice of exactly one member registering BAD, with the other two registering
 * GOOD, is publicly consistent with the world. Each kept triple becomes a value through
 * InformationDomains.presentPlayers with the mechanical value.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.publicmodel.PublicWorldQuery;
import net.dornerex.veiled.game.knowledge.information.search.DomainSearch;
import net.dornerex.veiled.game.knowledge.information.search.PlayerCombinations;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

/** Public inputs for Noble's exact one-evil-among-three arithmetic. */
public record NobleInputs(
        PublicWorldQuery.Inputs world,
        List<UUID> eligible,
        InformationValue mechanicalValue
) implements DomainInputs {
    public NobleInputs {
        Objects.requireNonNull(world);
        // The eligible list is checked by requirePlayers against 3, the same triple size used by
        // PlayerCombinations below.
        eligible = InformationDomains.requirePlayers(eligible, 3);
    }

    @Override public ExactWork<List<InformationValue>> beginEnumeration() {
        return DomainSearch.filter(new PlayerCombinations(eligible, 3), triple -> DomainSearch.any(triple.iterator(), evil -> {
            // Builds a fresh query per candidate evil member. The triple passes as soon as one
            // such choice is possible, and any stops at that first success.
            PublicWorldQuery query = new PublicWorldQuery(world);
            for (UUID player : triple) {
                Team expected = player.equals(evil) ? Team.BAD : Team.GOOD;
                query.registration(player, identity -> identity.team() == expected);
            }
            return query.beginWork();
        }), players -> InformationDomains.presentPlayers(players, mechanicalValue));
    }
}

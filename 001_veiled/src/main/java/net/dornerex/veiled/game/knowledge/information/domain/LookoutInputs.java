/*
 * Holds the candidate roles with their teams and the set of roles the target could publicly hold.
 * Enumeration passes both to LookoutTriples, which selects qualifying role triples, and expands
 * each triple into all six orderings as role-list values.
 */
package net.dornerex.veiled.game.knowledge.information.domain;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;

/**
 * Public inputs for exact Lookout role enumeration.
 *
 * @param roles candidate roles
 * @param possibleTargetRoles target roles individually possible from public constraints
 */
public record LookoutInputs(
        List<RoleIdentity> roles,
        Set<String> possibleTargetRoles
) implements DomainInputs {
    public record RoleIdentity(String id, Team team) {
        public RoleIdentity { Objects.requireNonNull(id); Objects.requireNonNull(team); }
    }
    /**
     * Copying makes the record immutable, and its equality then depends only on the contents of
     * the list and set.
     */
    public LookoutInputs {
        roles = List.copyOf(roles);
        possibleTargetRoles = Set.copyOf(possibleTargetRoles);
    }

    @Override
    public ExactWork<List<InformationValue>> beginEnumeration() {
        // A triple a, b, c yields six values, from [a,b,c] to [c,b,a], so the position of a role
        // within the triple does not bias the result.
        return new LookoutTriples<>(roles, possibleTargetRoles, triple -> {
            String a = triple.get(0), b = triple.get(1), c = triple.get(2);
            return List.of(
                    InformationValue.roles(List.of(a, b, c)), InformationValue.roles(List.of(a, c, b)),
                    InformationValue.roles(List.of(b, a, c)), InformationValue.roles(List.of(b, c, a)),
                    InformationValue.roles(List.of(c, a, b)), InformationValue.roles(List.of(c, b, a)));
        });
    }
}

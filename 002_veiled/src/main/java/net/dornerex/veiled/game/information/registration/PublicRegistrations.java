/*
 * Lists every identity a role could publicly register as. It starts from the role's own identity
 * and passes the set through each registration modifier's publicPossibilities, with no life-policy
 * or activity check.
 */
package net.dornerex.veiled.game.information.registration;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.game.role.RoleModifierBinding;

public final class PublicRegistrations {
    private PublicRegistrations() {}

    public static Set<RegistrationIdentity> possibleRegistrations(
            RoleDefinition actualRole,
            Collection<RoleDefinition> publicRolePool
    ) {
        List<RegistrationIdentity> current = List.of(new RegistrationIdentity(
                actualRole.id(),
                actualRole.team(),
                actualRole.archetype()));
        // Copies the pool so every modifier sees one fixed list.
        List<RoleDefinition> pool = List.copyOf(publicRolePool);
        // With no modifiers the result is just the actual identity; a modifier that does not
        // override publicPossibilities throws.
        for (RoleModifierBinding<RegistrationModifier> binding : actualRole.registrationModifiers()) {
            current = current.stream()
                    .flatMap(identity -> binding.modifier().publicPossibilities(pool, identity).stream())
                    .distinct()
                    .toList();
        }
        return Set.copyOf(current);
    }
}

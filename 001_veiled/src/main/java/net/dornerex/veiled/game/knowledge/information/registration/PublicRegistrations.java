/*
 * Computes every identity a role definition could register as, using only that definition and a
 * public pool of roles. No session or player state is involved, so the result describes what
 * anyone could deduce about the role.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleModifierBinding;

public final class PublicRegistrations {
    private PublicRegistrations() {}

    public static Set<RegistrationIdentity> possibleRegistrations(
            RoleDefinition subject,
            Collection<RoleDefinition> publicRolePool
    ) {
        List<RegistrationIdentity> identities = List.of(
                new RegistrationIdentity(
                        subject.id(),
                        subject.team(),
                        subject.archetype()
                )
        );
        // Each modifier receives the same snapshot of the pool, which cannot be modified.
        List<RoleDefinition> pool = List.copyOf(publicRolePool);

        for (RoleModifierBinding<RegistrationModifier> binding : subject.registrationModifiers()) {
            // Each modifier expands every identity produced so far, so modifiers compose in
            // declaration order, and duplicates are dropped in first-seen order. A modifier that
            // keeps the default publicPossibilities throws here.
            identities = identities.stream()
                    .flatMap(identity -> binding.modifier()
                            .publicPossibilities(pool, identity)
                            .stream()
                    )
                    .distinct()
                    .toList();
        }

        return Set.copyOf(identities);
    }
}

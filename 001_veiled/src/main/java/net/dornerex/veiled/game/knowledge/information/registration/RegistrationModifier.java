/*
 * Turns one current identity into the identities a player may register as. This works either in a
 * game with full context or from a public role pool alone. The alternatives factory builds the
 * common kind: the current identity is kept first, and each pool role that passes the predicate is
 * added after it.
 */
package net.dornerex.veiled.game.knowledge.information.registration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;

@FunctionalInterface
public interface RegistrationModifier {
    List<RegistrationIdentity> possibilities(
            RegistrationContext context,
            RegistrationIdentity current
    );

    /**
     * Implementations that keep this default throw, so public registration queries fail for them.
     */
    default List<RegistrationIdentity> publicPossibilities(
            List<RoleDefinition> pool,
            RegistrationIdentity current
    ) {
        throw new UnsupportedOperationException(
                "Registration modifiers must declare their public possibilities"
        );
    }

    static RegistrationModifier alternatives(Predicate<RoleDefinition> predicate) {
        return new RegistrationModifier() {
            @Override
            public List<RegistrationIdentity> possibilities(
                    RegistrationContext context,
                    RegistrationIdentity current
            ) {
                // In a game, the pool is the session's possible role ids mapped to their
                // definitions, so both paths share one rule.
                return publicPossibilities(
                        context.session().possibleRoleIds().stream()
                                .map(context.session().content()::role)
                                .toList(),
                        current
                );
            }

            @Override
            public List<RegistrationIdentity> publicPossibilities(
                    List<RoleDefinition> pool,
                    RegistrationIdentity current
            ) {
                LinkedHashSet<RegistrationIdentity> values = new LinkedHashSet<>();
                // Current goes in first, so it always remains a possibility and leads the list. A
                // pool role equal to current is not added twice.
                values.add(current);
                pool.stream()
                        .filter(predicate)
                        .map(role -> new RegistrationIdentity(
                                role.id(),
                                role.team(),
                                role.archetype()
                        ))
                        .forEach(values::add);
                return List.copyOf(values);
            }
        };
    }
}

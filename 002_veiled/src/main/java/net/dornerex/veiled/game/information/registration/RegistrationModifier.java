/*
 * Defines how a role's registration can appear different from its true identity, either for a
 * specific observer and subject or publicly over a pool of roles.
 */
package net.dornerex.veiled.game.information.registration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import net.dornerex.veiled.game.role.RoleDefinition;

@FunctionalInterface
public interface RegistrationModifier {

    List<RegistrationIdentity> possibilities(RegistrationContext context,
                                             RegistrationIdentity current);

    /**
     * Each modifier used in public reasoning must override this, or the default throws
     * UnsupportedOperationException.
     */
    default List<RegistrationIdentity> publicPossibilities(List<RoleDefinition> publicRolePool,
                                                           RegistrationIdentity current) {
        throw new UnsupportedOperationException("Registration modifiers must declare their public possibilities");
    }

    /**
     * The resulting modifier keeps the current identity first, then adds an identity for each
     * eligible pool role in pool order, dropping duplicates. Its context-aware answer uses the
     * session's possible roles as the pool, so both paths agree.
     */
    static RegistrationModifier alternatives(Predicate<RoleDefinition> eligible) {
        return new RegistrationModifier() {
            @Override public List<RegistrationIdentity> possibilities(RegistrationContext context, RegistrationIdentity current) {
                return publicPossibilities(context.session().possibleRoleIds().stream().map(context.session().content()::role).toList(), current);
            }

            @Override public List<RegistrationIdentity> publicPossibilities(List<RoleDefinition> pool, RegistrationIdentity current) {
                LinkedHashSet<RegistrationIdentity> result = new LinkedHashSet<>();
                result.add(current);
                pool.stream().filter(eligible).map(role -> new RegistrationIdentity(role.id(), role.team(), role.archetype())).forEach(result::add);
                return List.copyOf(result);
            }
        };
    }
}

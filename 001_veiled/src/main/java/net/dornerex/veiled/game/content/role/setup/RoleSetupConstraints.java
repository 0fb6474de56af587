/*
 * Builds reusable setup constraints that read the selected roster, the configured role pool and
 * the content catalogue, each returning a message on failure or empty on success.
 * otherRegistrations and otherRole skip roles with the actual owner's id, so they still count only
 * other roles when forApparent re-targets a context. Both also override canComplete to match
 * validate, while absentClaims and apparentVillager keep the default of true. canAppearAs runs an
 * apparent role's own setupConstraints against the same roster, and apparentVillager uses it to
 * look for an absent Villager that the actual owner could appear as.
 */
package net.dornerex.veiled.game.content.role.setup;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.knowledge.information.registration.PublicRegistrations;
import net.dornerex.veiled.game.knowledge.information.registration.RegistrationIdentity;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;

public final class RoleSetupConstraints {
    private RoleSetupConstraints() {
    }

    /**
     * Requires guaranteed public registration information on selected roles.
     */
    public static RoleSetupConstraint otherRegistrations(final int minimum, final Predicate<RegistrationIdentity> predicate) {
        return new RoleSetupConstraint() {
            @Override
            public Optional<String> validate(final RoleSetupConstraintContext context) {
                // Registrations are computed against every configured role, not just the selected
                // ones.
                final List<RoleDefinition> pool = context.configuration().possibleRoleIds().stream()
                        .map(context.content()::role)
                        .toList();
                final long subjects = context.roster().selectedRoles().stream()
                        .filter(role -> !role.id().equals(context.actualOwner().id()))
                        .filter(role -> {
                            final Set<RegistrationIdentity> identities = PublicRegistrations.possibleRegistrations(role, pool);
                            // A role with no possible registrations is not counted, because
                            // allMatch on an empty stream would otherwise return true.
                            return !identities.isEmpty() && identities.stream().allMatch(predicate);
                        })
                        .count();
                // For example, with minimum 2 and one qualifying other role, subjects is 1 and a
                // message naming context.owner() is returned; with minimum 0 this always passes.
                return subjects >= minimum ? Optional.empty() : Optional.of(context.owner().id() + " requires at least "
                        + minimum + " other guaranteed starting registration subjects.");
            }

            // Completion is reported only when validation already passes, unlike the interface
            // default of true.
            @Override
            public boolean canComplete(final RoleSetupConstraintContext context) {
                return validate(context).isEmpty();
            }
        };
    }

    /**
     * Requires enough pool roles matching predicate to be absent.
     */
    public static RoleSetupConstraint absentClaims(
            final String description,
            final int minimum,
            final Predicate<RoleDefinition> predicate
    ) {
        return context -> {
            // Counts configured roles that match the predicate and are not in the roster; with
            // minimum 0 the check always passes.
            final long absent = context.configuration().possibleRoleIds().stream()
                    .map(context.content()::role)
                    .filter(predicate)
                    .filter(role -> !context.roster().containsRole(role.id()))
                    .count();
            return absent >= minimum
                    ? Optional.empty()
                    : Optional.of("Not enough absent roles for " + description + ": " + absent
                            + " available, " + minimum + " required.");
        };
    }

    /**
     * Requires another selected role matching predicate.
     */
    public static RoleSetupConstraint otherRole(
            final String description,
            final Predicate<RoleDefinition> predicate
    ) {
        return new RoleSetupConstraint() {
            @Override
            public Optional<String> validate(final RoleSetupConstraintContext context) {
                // Every selected role carrying the actual owner's id is skipped, so another copy
                // of the owner's own role never satisfies the requirement.
                final boolean exists = context.roster().selectedRoles().stream()
                        .filter(role -> !role.id().equals(context.actualOwner().id()))
                        .anyMatch(predicate);
                return exists ? Optional.empty()
                        : Optional.of(context.owner().id() + " requires " + description + ".");
            }

            @Override
            public boolean canComplete(final RoleSetupConstraintContext context) {
                return validate(context).isEmpty();
            }
        };
    }

    /**
     * @return whether actual owner may assume apparent role setup
     */
    public static boolean canAppearAs(
            final RoleSetupConstraintContext context,
            final RoleDefinition apparent
    ) {
        // An apparent role is ruled out when the roster has zero actual villagers and any of its
        // abilities uses the UNRELIABLE_INFORMATION dysfunction policy.
        final boolean disguiseRestricted = context.roster().actualCounts().villagers() == 0
                && apparent.abilityIds().stream()
                .map(context.content()::ability)
                .anyMatch(ability -> ability.dysfunctionPolicy() == DysfunctionPolicy.UNRELIABLE_INFORMATION);
        if (disguiseRestricted) {
            return false;
        }
        // The apparent role's constraints run with owner set to the apparent role while
        // actualOwner stays the real one, so their other-role filters still exclude the real
        // owner.
        final RoleSetupConstraintContext apparentContext = context.forApparent(apparent);
        return apparent.setupConstraints().stream().allMatch(constraint -> constraint.validate(apparentContext).isEmpty());
    }

    /**
     * Requires an absent Villager role eligible for this actual owner.
     */
    public static RoleSetupConstraint apparentVillager() {
        // Passes if at least one configured Villager role not already in the roster satisfies
        // canAppearAs; an empty pool or no eligible Villager yields the message.
        return context -> context.configuration().possibleRoleIds().stream()
                .map(context.content()::role)
                .filter(role -> role.archetype() == RoleArchetype.VILLAGER && !context.roster().containsRole(role.id()))
                .anyMatch(role -> canAppearAs(context, role))
                ? Optional.empty()
                : Optional.of(context.owner().id()
                + " has no absent Villager role with a legal apparent starting state.");
    }
}

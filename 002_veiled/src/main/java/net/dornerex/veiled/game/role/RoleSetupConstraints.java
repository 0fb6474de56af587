/*
 * Builds setup constraints that test a drawn roster against the configuration's role pool, and
 * decides whether a role may pose as another. Each check that looks at "other" roles skips the
 * real owner by actualOwner id, but names owner in its message. canAppearAs runs an apparent
 * role's own constraints through forApparent. apparentVillager uses canAppearAs to demand an
 * absent Villager that the owner can legally pose as.
 */
package net.dornerex.veiled.game.role;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.dornerex.veiled.game.ability.DysfunctionPolicy;
import net.dornerex.veiled.game.information.registration.PublicRegistrations;
import net.dornerex.veiled.game.information.registration.RegistrationIdentity;

/**
 * Factory methods for common role setup constraints.
 */
public final class RoleSetupConstraints {
    private RoleSetupConstraints() {
    }

    public static RoleSetupConstraint otherRegistrations(
            int minimum,
            Predicate<RegistrationIdentity> predicate
    ) {
        return new RoleSetupConstraint() {
            @Override
            public Optional<String> validate(RoleSetupConstraintContext context) {
                // The whole pool, resolved to definitions, is passed with each selected role to
                // possibleRegistrations.
                var possible = context.configuration().possibleRoleIds().stream()
                        .map(context.content()::role)
                        .toList();
                var matching = context.roster().selectedRoles().stream()
                        .filter(role -> !role.id().equals(context.actualOwner().id()))
                        .filter(role -> {
                            var registrations = PublicRegistrations.possibleRegistrations(role, possible);
                            // A role counts only if it has at least one possible registration and
                            // all of them match; the isEmpty test is needed because allMatch on an
                            // empty list is true.
                            return !registrations.isEmpty() && registrations.stream().allMatch(predicate);
                        })
                        .count();
                // For example, a minimum of 2 with one matching other role returns the error
                // message.
                return matching >= minimum
                        ? Optional.empty()
                        : Optional.of(context.owner().id()
                        + " requires at least " + minimum
                        + " other guaranteed starting registration subjects.");
            }

            @Override
            public boolean canComplete(RoleSetupConstraintContext context) {
                // Completes only when already satisfied, in place of the interface default of
                // true.
                return validate(context).isEmpty();
            }
        };
    }

    public static RoleSetupConstraint absentClaims(
            String description,
            int minimum,
            Predicate<RoleDefinition> predicate
    ) {
        // This lambda keeps the default canComplete, which is always true.
        return context -> {
            // Counts pool roles that pass the predicate and are not drawn. For example, with three
            // matching pool roles and one of them drawn, 2 are available.
            long available = context.configuration().possibleRoleIds().stream()
                    .map(context.content()::role)
                    .filter(predicate)
                    .filter(role -> !context.roster().containsRole(role.id()))
                    .count();
            return available >= minimum ? Optional.empty()
                    : Optional.of("Not enough absent roles for " + description
                    + ": " + available + " available, " + minimum + " required.");
        };
    }

    /** Requires another selected role that matches the predicate. */
    public static RoleSetupConstraint otherRole(String description, Predicate<RoleDefinition> predicate) {
        return new RoleSetupConstraint() {
            @Override
            public Optional<String> validate(RoleSetupConstraintContext context) {
                // anyMatch stops at the first other selected role that passes; the owner is
                // skipped by its real id, not its apparent one.
                var matches = context.roster().selectedRoles().stream()
                        .filter(role -> !role.id().equals(context.actualOwner().id()))
                        .anyMatch(predicate);
                return matches ? Optional.empty()
                        : Optional.of(context.owner().id() + " requires " + description + ".");
            }

            @Override
            public boolean canComplete(RoleSetupConstraintContext context) {
                return validate(context).isEmpty();
            }
        };
    }

    /**
     * An apparent role is usable when its setup constraints hold for it; roles with
     * unreliable-information abilities are excluded when there are no actual Villagers.
     */
    public static boolean canAppearAs(RoleSetupConstraintContext context, RoleDefinition apparent) {
        if (context.roster().actualCounts().villagers() == 0
                && apparent.abilityIds().stream()
                .map(context.content()::ability)
                .anyMatch(ability -> ability.dysfunctionPolicy() == DysfunctionPolicy.UNRELIABLE_INFORMATION)) {
            return false;
        }
        // In this context the apparent role is owner while actualOwner stays, so its "other role"
        // checks still exclude the real owner.
        var apparentContext = context.forApparent(apparent);
        // Only validate is consulted, not canComplete; an apparent role with no constraints always
        // passes.
        return apparent.setupConstraints().stream()
                .allMatch(constraint -> constraint.validate(apparentContext).isEmpty());
    }

    /** Requires an absent Villager role from the pool that the owner can legally appear as. */
    public static RoleSetupConstraint apparentVillager() {
        // Tries absent Villager roles from the pool in sorted pool order and stops at the first
        // that passes canAppearAs; if none passes, the owner gets the error message.
        return context -> context.configuration().possibleRoleIds().stream()
                .map(context.content()::role)
                .filter(role -> role.archetype() == RoleArchetype.VILLAGER
                        && !context.roster().containsRole(role.id()))
                .anyMatch(role -> canAppearAs(context, role))
                ? Optional.empty()
                : Optional.of(context.owner().id()
                + " has no absent Villager role with a legal apparent starting state.");
    }
}

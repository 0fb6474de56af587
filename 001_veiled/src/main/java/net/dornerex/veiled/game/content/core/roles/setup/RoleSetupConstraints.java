package net.dornerex.veiled.game.content.core.roles.setup;

import java.util.Optional;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.content.role.setup.RoleSetupConstraint;

/// Contains core role setup constraints. It owns requirements about roster size and Team composition that cannot be expressed by one role definition.
public final class RoleSetupConstraints {
    private RoleSetupConstraints() {
    }

    /// Returns a constraint requiring enough absent Good roles for Snitch claims and the Drunk and Mummer reservations.
    public static RoleSetupConstraint snitchClaims() {
        return context -> {
            // Counts Good roles that are possible but not in this roster.
            var absentGood = context.configuration().possibleRoleIds().stream()
                    .map(context.content()::role)
                    .filter(role -> role.team() == Team.GOOD)
                    .filter(role -> !context.roster().containsRole(role.id()))
                    .count();
            var reserveRoles = context.roster().selectedRoles().stream()
                    .filter(role -> role.id().equals("drunk") || role.id().equals("mummer"))
                    .count();
            // Three absent Good roles are kept for Snitch claims, plus one per selected Drunk or
            // Mummer. For example, a roster with both needs five.
            var needed = 3 + reserveRoles;
            return absentGood >= needed ? Optional.empty() : Optional.of("Not enough absent Good roles for Snitch claims after reserving apparent identities.");
        };
    }

    /// Returns a constraint requiring Lookout to have at least three possible roles including Good and Bad candidates.
    public static RoleSetupConstraint lookoutRolePool() {
        return context -> {
            var roles = context.configuration().possibleRoleIds().stream().map(context.content()::role).toList();
            var hasGood = roles.stream().anyMatch(role -> role.team() == Team.GOOD);
            var hasBad = roles.stream().anyMatch(role -> role.team() == Team.BAD);
            // Counts possible role ids, so one Good and two Bad roles satisfy it. An empty pool
            // fails.
            return roles.size() >= 3 && hasGood && hasBad ? Optional.empty() : Optional.of("Lookout requires at least three possible roles including Good and Bad.");
        };
    }
}

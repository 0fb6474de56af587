package net.dornerex.veiled.game.content.core.abilities.policy;

import java.util.List;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;

/** Role eligibility for the Hitman. */
public final class HitmanEligibleRoles {
    private HitmanEligibleRoles() {
    }

    /** Villager and burden roles from the concrete roster, excluding trap makers. */
    public static List<RoleDefinition> hitmanEligibleRoles(RoleRoster roster) {
        // trap_maker is excluded even though its archetype would match. distinct() drops duplicate
        // roster entries, and the order follows the roster.
        return roster.selectedRoles().stream()
                .filter(role -> !role.id().equals("trap_maker"))
                .filter(role -> role.archetype() == RoleArchetype.VILLAGER || role.archetype() == RoleArchetype.BURDENER).distinct().toList();
    }
}

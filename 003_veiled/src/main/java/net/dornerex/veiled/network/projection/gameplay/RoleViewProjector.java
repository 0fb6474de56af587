/*
 * Builds the RolePublicView shown for a role, with RoleFamilies mapping its id and archetype to
 * public values and the scores and concepts copied across. The one-argument project uses the
 * role's own team, while the two-argument form lets callers show any team.
 */
package net.dornerex.veiled.network.projection.gameplay;

import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleFamilies;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;

public final class RoleViewProjector {

    private RoleViewProjector() {
    }

    public static RolePublicView project(RoleDefinition role) {
        return project(role, role.team());
    }

    public static RolePublicView project(RoleDefinition role, Team team) {
        // For goon_burdener, the generic goon name, timing, ability and after-death keys replace
        // the role's own. Its public id and archetype still come from RoleFamilies.
        boolean privateSlot = role.id().equals("goon_burdener");
        return new RolePublicView(
                RoleFamilies.publicRoleId(role.id()),
                privateSlot ? "role.veiled.goon.name" : role.nameTranslationKey(),
                privateSlot ? "role.veiled.goon.timing" : role.timingTranslationKey(),
                privateSlot ? "role.veiled.goon.ability" : role.abilityTranslationKey(),
                privateSlot ? "role.veiled.goon.after_death" : role.afterDeathTranslationKey(),
                team.name(),
                RoleFamilies.publicArchetype(role.id(), role.archetype()).name(),
                role.scores().complexity(),
                role.scores().stability(),
                role.scores().mimicry(),
                role.concepts()
        );
    }
}

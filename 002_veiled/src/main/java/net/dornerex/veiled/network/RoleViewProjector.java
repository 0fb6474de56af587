/*
 * Turns a role definition into its network card: id, translation keys, team and archetype enum
 * names, and three scores. PlayerViewService caches one card per definition.
 */
package net.dornerex.veiled.network;

import net.dornerex.veiled.game.role.RoleDefinition;
import net.dornerex.veiled.network.view.RolePublicView;

public final class RoleViewProjector {

    private RoleViewProjector() {
    }

    public static RolePublicView project(RoleDefinition role) {
        return new RolePublicView(role.id(), role.nameTranslationKey(),
                role.timingTranslationKey(), role.abilityTranslationKey(),
                role.afterDeathTranslationKey(), role.team().name(),
                role.archetype().name(), role.scores().complexity(),
                role.scores().stability(), role.scores().mimicry());
    }
}

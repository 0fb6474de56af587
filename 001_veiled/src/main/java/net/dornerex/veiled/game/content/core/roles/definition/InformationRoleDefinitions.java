/*
 * Registers five information roles through SimpleRoleDefinition, each with one ability id of the
 * form id_info. Four are good villagers and the infiltrator is a bad accomplice.
 */
package net.dornerex.veiled.game.content.core.roles.definition;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;

public final class InformationRoleDefinitions {
    private InformationRoleDefinitions() {
    }

    public static void registerAuditor() {
        SimpleRoleDefinition.register("auditor", Team.GOOD, RoleArchetype.VILLAGER, "auditor_info");
    }

    /**
     * apothecary_info is also one of the ids in BorrowableAbilities.IDS.
     */
    public static void registerApothecary() {
        SimpleRoleDefinition.register("apothecary", Team.GOOD, RoleArchetype.VILLAGER, "apothecary_info");
    }

    public static void registerInfiltrator() {
        SimpleRoleDefinition.register("infiltrator", Team.BAD, RoleArchetype.ACCOMPLICE, "infiltrator_info");
    }

    public static void registerSentinel() {
        SimpleRoleDefinition.register("sentinel", Team.GOOD, RoleArchetype.VILLAGER, "sentinel_info");
    }

    public static void registerCartographer() {
        SimpleRoleDefinition.register("cartographer", Team.GOOD, RoleArchetype.VILLAGER, "cartographer_info");
    }
}

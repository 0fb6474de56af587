/*
 * Maps the public chance ids used in role book text to role parameter chances.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.game.core.CoreRoleParameters;
import net.dornerex.veiled.game.core.RationalChance;

final class RoleBookChances {
    private RoleBookChances() {
    }

    static RationalChance require(String id) {
        return switch (id) {
            case "mayor_redirect" -> CoreRoleParameters.MAYOR_REDIRECT;
            case "shabaloth_revive" -> CoreRoleParameters.SHABALOTH_REVIVE;
            // An unknown id throws, so text that names a chance not listed here fails instead of
            // showing a wrong value.
            default -> throw new IllegalArgumentException("Unknown public chance: " + id);
        };
    }
}

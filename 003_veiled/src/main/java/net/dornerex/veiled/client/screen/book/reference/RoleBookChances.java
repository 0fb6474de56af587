/*
 * Maps the two known public chance ids to their CoreRoleParameters constants and throws
 * IllegalArgumentException for any other id, so callers must pass exact ids.
 */
package net.dornerex.veiled.client.screen.book.reference;

import net.dornerex.veiled.game.content.core.roles.policies.CoreRoleParameters;
import net.dornerex.veiled.game.content.core.roles.state.RationalChance;

/** Resolves public role chances by id. */
final class RoleBookChances {
    private RoleBookChances() {}

    static RationalChance require(String id) {
        return switch (id) {
            case "mayor_redirect" -> CoreRoleParameters.MAYOR_REDIRECT;
            case "shabaloth_revive" -> CoreRoleParameters.SHABALOTH_REVIVE;
            default -> throw new IllegalArgumentException("Unknown public chance: " + id);
        };
    }
}

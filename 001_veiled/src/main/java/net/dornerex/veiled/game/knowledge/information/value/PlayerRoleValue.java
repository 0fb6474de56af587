/*
 * A player paired with a role id, which is normalized through RoleFamilies.publicRoleId on
 * construction.
 */
package net.dornerex.veiled.game.knowledge.information.value;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleFamilies;

public record PlayerRoleValue(UUID player, String roleId) {
    public PlayerRoleValue {
        roleId = RoleFamilies.publicRoleId(roleId);
    }
}

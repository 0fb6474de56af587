/*
 * Links an affected role and mechanic to the roles producing it; producer ids are stored as an
 * immutable copy.
 */
package net.dornerex.veiled.game.content.role.synergy;

import java.util.Set;

public record RoleSynergyRule(
        String affectedRoleId,
        String mechanicId,
        RoleSynergyKind kind,
        Set<String> producerRoleIds
) {
    public RoleSynergyRule {
        producerRoleIds = Set.copyOf(producerRoleIds);
    }
}

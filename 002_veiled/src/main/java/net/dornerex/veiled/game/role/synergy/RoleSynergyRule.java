package net.dornerex.veiled.game.role.synergy;

import java.util.Set;

/** One mechanic-derived affected role and the roles that produce the mechanic it needs. */
public record RoleSynergyRule(
	String affectedRoleId,
	String mechanicId,
	RoleSynergyKind kind,
	Set<String> producerRoleIds
) {
	public RoleSynergyRule {
		// The producer set is copied so a rule's producers stay fixed.
		producerRoleIds = Set.copyOf(producerRoleIds);
	}
}

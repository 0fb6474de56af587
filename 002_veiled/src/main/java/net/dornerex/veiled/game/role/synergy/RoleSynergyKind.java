/*
 * Synergy finding categories; each lowercased name becomes part of an issue's code.
 */
package net.dornerex.veiled.game.role.synergy;

public enum RoleSynergyKind {
	UNUSABLE,
	PARTIALLY_IMPAIRED,
	PREDICTABLE_INFORMATION,
	INTERACTION_RISK
}

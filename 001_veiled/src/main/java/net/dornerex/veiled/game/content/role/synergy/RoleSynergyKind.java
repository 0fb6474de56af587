/*
 * Classifies how a synergy issue affects the role it names.
 */
package net.dornerex.veiled.game.content.role.synergy;

public enum RoleSynergyKind {
    UNUSABLE,
    PARTIALLY_IMPAIRED,
    PREDICTABLE_INFORMATION,
    INTERACTION_RISK
}

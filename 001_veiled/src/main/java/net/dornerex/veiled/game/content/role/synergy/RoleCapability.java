/*
 * Lists mechanical traits that RoleCapabilities either derives from a role's abilities and
 * modifiers or reads from declarations made per ability id.
 */
package net.dornerex.veiled.game.content.role.synergy;

/**
 * Mechanical capabilities of roles and their abilities.
 */
public enum RoleCapability {
    CAN_DIFFER_SHOWN_COUNTED_VOTE,
    APPLIES_POISONED,
    APPLIES_PREVENTABLE_NIGHT_POISON,
    PRODUCES_COPYABLE_NIGHT_OBSERVATION,
    CHANGES_ACTUAL_ROLE,
    HAS_REDIRECTABLE_NIGHT_INTENT,
    APPLIES_DEVOURED,
    CAUSES_ABILITY_ATTACK_DEATH,
    HAS_ACTIVE_NIGHT_SELECTION,
    SELECTS_OTHER_PLAYER_AT_NIGHT,
    CAUSES_ATTRIBUTABLE_NIGHT_DEATH,
    CAUSES_GOOD_NIGHT_DEATH,
    PRODUCES_MORNING_INFORMATION,
    INSTIGATOR_NIGHT_KILL,
    REQUIRES_LATER_NIGHT,
    SELECTS_NIGHT_TARGETS,
    MODIFIES_REGISTRATION
}

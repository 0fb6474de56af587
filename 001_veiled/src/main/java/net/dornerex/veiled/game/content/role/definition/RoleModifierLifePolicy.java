package net.dornerex.veiled.game.content.role.definition;

/** Whether a role modifier stops when its owner dies. */
public enum RoleModifierLifePolicy {
    ALIVE_ONLY,
    /**
     * Keeps the modifier active after its owner dies.
     */
    ALIVE_OR_DEAD
}

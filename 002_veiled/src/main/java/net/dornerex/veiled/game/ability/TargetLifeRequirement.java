/*
 * Life requirement on a target. ANY admits everyone, LIVING only the alive, and DEAD only the
 * dead.
 */
package net.dornerex.veiled.game.ability;

public enum TargetLifeRequirement {
    ANY,
    LIVING,
    DEAD;

    public boolean allows(boolean alive) {
        return switch (this) {
            case ANY -> true;
            case LIVING -> alive;
            case DEAD -> !alive;
        };
    }
}

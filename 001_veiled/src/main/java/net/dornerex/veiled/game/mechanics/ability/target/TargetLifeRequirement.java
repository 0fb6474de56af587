/*
 * Filters by life state: ANY accepts both, LIVING only alive players, DEAD only dead ones.
 */
package net.dornerex.veiled.game.mechanics.ability.target;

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

package net.dornerex.veiled.game.mechanics.meeting;

/** Hand-raise modes; the default mode is lowered. */
public enum HandState {
    /**
     * DOWN is never stored; players with no entry report DOWN.
     */
    DOWN,
    UP,
    POINTING
}

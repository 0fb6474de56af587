package net.dornerex.veiled.game.mechanics.ability.target;

/** Declares whether a validation occurs when the intent is chosen or when its effect resolves. */
public enum TargetCheckStage {
    SELECTION,
    /**
     * Resolution contexts also carry the round the target was selected in.
     */
    RESOLUTION
}

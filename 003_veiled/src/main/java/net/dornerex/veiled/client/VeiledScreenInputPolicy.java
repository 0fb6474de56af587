package net.dornerex.veiled.client;

/** Declares whether a screen may still accept movement and gameplay hotkeys. */
public interface VeiledScreenInputPolicy {
    /**
     * Both default to false, so each screen must opt in to movement and hotkeys separately.
     */
    default boolean allowMovement() { return false; }
    default boolean allowGameplayHotkeys() { return false; }
}

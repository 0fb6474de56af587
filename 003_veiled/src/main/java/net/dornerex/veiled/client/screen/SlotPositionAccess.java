package net.dornerex.veiled.client.screen;

/** Accessor for moving a slot to a new position. */
public interface SlotPositionAccess {
    /**
     * The veiled$ prefix keeps this name apart from other methods on implementing types.
     */
    void veiled$setPosition(int x, int y);
}

// Stand-in for the Minecraft client's MouseButtonEvent (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.input;

/** A mouse button going down or up at a gui position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }

    public int modifiers() {
        return buttonInfo.modifiers();
    }

    public boolean hasShiftDown() {
        return (modifiers() & KeyEvent.SHIFT) != 0;
    }
}

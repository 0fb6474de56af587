// Stand-in for the Minecraft client's KeyEvent (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.input;

/** A key press: its scancode value, the platform scancode and the held modifier keys. */
public record KeyEvent(int key, int scancode, int modifiers) {
    static final int SHIFT = 0x0003;
    static final int CONTROL = 0x00C0;
    private static final int RETURN = 40;
    private static final int ESCAPE = 41;
    private static final int TAB = 43;
    private static final int SPACE = 44;
    private static final int RIGHT = 79;
    private static final int LEFT = 80;
    private static final int KEYPAD_ENTER = 88;

    public boolean isEscape() {
        return key == ESCAPE;
    }

    public boolean isSelection() {
        return key == RETURN || key == SPACE || key == KEYPAD_ENTER;
    }

    /** Enter, on the main keys or the keypad. */
    public boolean isConfirmation() {
        return key == RETURN || key == KEYPAD_ENTER;
    }

    public boolean isCycleFocus() {
        return key == TAB;
    }

    public boolean isLeft() {
        return key == LEFT;
    }

    public boolean isRight() {
        return key == RIGHT;
    }

    public boolean hasShiftDown() {
        return (modifiers & SHIFT) != 0;
    }

    public boolean hasControlDown() {
        return (modifiers & CONTROL) != 0;
    }
}

// Stand-in for the Minecraft client's MultilineTextField (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

/** The text of a multi-line edit box: value, cursor and selection anchor, character limit. */
public class MultilineTextField {
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = value -> { };

    public String value() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        selectCursor = cursor;
        valueListener.accept(value);
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    /** Moves the cursor; unless selecting, the selection anchor follows it. */
    public void seekCursor(Whence whence, int position) {
        cursor = Math.clamp(position, 0, value.length());
        if (!selecting) selectCursor = cursor;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }
}

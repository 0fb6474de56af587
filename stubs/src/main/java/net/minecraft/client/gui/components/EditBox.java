// Stand-in for the Minecraft client's EditBox (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: value, cursor and selection anchor, length limit, hint and responder. */
public class EditBox extends AbstractWidget {
    private static final int BACKSPACE = 42;
    private static final int DELETE = 76;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text, cut to the length limit; the cursor moves to the end and the responder hears it. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        setCursorPosition(value.length());
        setHighlightPos(cursorPos);
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value.substring(0, maxLength));
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setCursorPosition(int position) {
        cursorPos = Math.clamp(position, 0, value.length());
    }

    public void setHighlightPos(int position) {
        highlightPos = Math.clamp(position, 0, value.length());
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /** A click puts the cursor between the characters where it lands. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setCursorPosition(font.plainSubstrByWidth(value, (int) event.x() - getX() - 4).length());
        setHighlightPos(cursorPos);
    }

    /** Backspace takes away the selection or the character before the cursor, Delete the selection or the one after it. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!visible || !isFocused() || !editable || event.key() != BACKSPACE && event.key() != DELETE) return false;
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        if (from == to && event.key() == BACKSPACE) from = Math.max(0, from - 1);
        else if (from == to) to = Math.min(value.length(), to + 1);
        if (from == to) return true;
        value = value.substring(0, from) + value.substring(to);
        setCursorPosition(from);
        setHighlightPos(from);
        if (responder != null) responder.accept(value);
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX() - 1, getY() - 1, getRight() + 1, getBottom() + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX() + 4, textY, 0xFF808080, true);
        } else {
            graphics.text(font, font.plainSubstrByWidth(value, getWidth() - 8), getX() + 4, textY, editable ? textColor : 0xFF707070, true);
        }
    }
}

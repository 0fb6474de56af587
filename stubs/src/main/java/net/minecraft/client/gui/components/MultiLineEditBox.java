// Stand-in for the Minecraft client's MultiLineEditBox (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** A scrolling multi-line text field. */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final MultilineTextField textField = new MultilineTextField();
    private double scrollAmount;

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getValue() {
        return textField.value();
    }

    /**
     * Here the text changes only through setValue, because this stub handles no typed characters
     * or keys. The game's box accepts typing.
     */
    public void setValue(String text) {
        textField.setValue(text);
    }

    public void setCharacterLimit(int limit) {
        textField.setCharacterLimit(limit);
    }

    public void setValueListener(Consumer<String> listener) {
        textField.setValueListener(listener);
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double amount) {
        int content = font.split(Component.literal(getValue()), getWidth() - 8).size() * font.lineHeight;
        scrollAmount = Math.clamp(amount, 0.0D, Math.max(0, content - (getHeight() - 8)));
    }

    /**
     * This stub draws every wrapped line in one colour with no cursor, selection or clipping to
     * the box. The game's edit box draws all three.
     */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
        int y = getY() + 4 - (int) scrollAmount;
        for (FormattedCharSequence line : font.split(Component.literal(getValue()), getWidth() - 8)) {
            graphics.text(font, line, getX() + 4, y, 0xFFE0E0E0, false);
            y += font.lineHeight;
        }
    }

    public static class Builder {
        private int x;
        private int y;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, x, y, width, height, message);
        }
    }
}

// Stand-in for the Minecraft client's MultiLineTextWidget (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text wrapped to a maximum width and row count; its size follows the text. */
public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;
    private int maxWidth = Integer.MAX_VALUE;
    private int maxRows = Integer.MAX_VALUE;

    public MultiLineTextWidget(int x, int y, Component message, Font font) {
        super(x, y, 0, 0, message);
        this.font = font;
        this.active = false;
        layout();
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        layout();
        return this;
    }

    public MultiLineTextWidget setMaxRows(int maxRows) {
        this.maxRows = maxRows;
        layout();
        return this;
    }

    @Override
    public void setMessage(Component message) {
        super.setMessage(message);
        layout();
    }

    private List<FormattedCharSequence> lines() {
        List<FormattedCharSequence> lines = font.split(getMessage(), maxWidth);
        return lines.size() > maxRows ? lines.subList(0, maxRows) : lines;
    }

    private void layout() {
        List<FormattedCharSequence> lines = lines();
        width = lines.stream().mapToInt(font::width).max().orElse(0);
        height = lines.size() * font.lineHeight;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int y = getY();
        for (FormattedCharSequence line : lines()) {
            graphics.text(font, line, getX(), y, 0xFFFFFFFF, true);
            y += font.lineHeight;
        }
    }
}

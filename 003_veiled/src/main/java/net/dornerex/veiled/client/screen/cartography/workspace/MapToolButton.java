/*
 * Draws one editor tool as a small button with a hand-drawn glyph instead of its text label. Its
 * tooltip is the translated tool name plus a keyboard letter. The selected state is fixed at
 * construction, so showing a new selection needs a new button, and clicking only runs the supplied
 * callback.
 */
package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.Locale;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Tool button drawing a single-colour glyph, with the tool name and shortcut as tooltip. */
final class MapToolButton extends Button {
    private final MapCanvasToolController.Tool tool;
    private final boolean selected;

    MapToolButton(int left, int width, MapCanvasToolController.Tool tool, boolean selected, Runnable choose) {
        // Every tool button sits at y 32 and is 20 pixels high; the label key is the lowercased
        // enum name, so FILL reads screen.veiled.cartography.fill.
        super(left, 32, width, 20,
                Component.translatable("screen.veiled.cartography." +
                        tool.name().toLowerCase(Locale.ROOT)),
                ignored -> choose.run(), narration -> narration.get());
        this.tool = tool;
        this.selected = selected;
        // Tools without a letter, such as PAN, fall to the default and show only their name in the
        // tooltip; DRAW shows its name followed by [P].
        String shortcut = switch (tool) {
            case SELECT -> "S"; case DRAW -> "P"; case ERASER -> "E"; case LINE -> "L";
            case FILL -> "F"; case TEXT -> "T"; default -> "";
        };
        setTooltip(Tooltip.create(getMessage().copy().append(shortcut.isEmpty() ? "" : " [" + shortcut + "]")));
    }

    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // A selected button uses an accent foreground and its own background; otherwise hover or
        // focus lightens the background.
        int foreground = selected ? 0xFFFFC37A : 0xFFDCCDA7;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                selected ? 0xFF394E4A : (isHoveredOrFocused() ? 0xFF3A4038 : 0xFF252D27));
        // Focus alone also draws the outline, so keyboard navigation stays visible.
        if (selected || isFocused()) graphics.outline(getX(), getY(), getWidth(), getHeight(), foreground);
        // Glyphs are laid out in a 14-pixel box, centred horizontally and 3 pixels below the top.
        int iconX = getX() + (getWidth() - 14) / 2;
        int iconY = getY() + 3;
        // The scissor clips glyph strokes to the button, so a button narrower than the glyph box
        // does not paint over its neighbours; it must be disabled after the switch.
        graphics.enableScissor(getX(), getY(), getX() + getWidth(), getY() + getHeight());
        // A tool with no case here draws no glyph, leaving just the background.
        switch (tool) {
            case SELECT -> {
                line(graphics, iconX + 2, iconY + 1, iconX + 2, iconY + 12, foreground);
                line(graphics, iconX + 2, iconY + 1, iconX + 11, iconY + 9, foreground);
                line(graphics, iconX + 2, iconY + 12, iconX + 6, iconY + 8, foreground);
            }
            case DRAW -> { line(graphics, iconX + 2, iconY + 12, iconX + 11, iconY + 3, foreground);
                line(graphics, iconX + 3, iconY + 12, iconX + 12, iconY + 3, foreground); }
            case ERASER -> { graphics.outline(iconX + 3, iconY + 4, 9, 7, foreground);
                graphics.fill(iconX + 3, iconY + 8, iconX + 7, iconY + 11, foreground); }
            case LINE -> line(graphics, iconX + 2, iconY + 12, iconX + 12, iconY + 2, foreground);
            case FILL -> { graphics.outline(iconX + 2, iconY + 3, 8, 7, foreground);
                graphics.fill(iconX + 4, iconY + 7, iconX + 9, iconY + 10, foreground);
                line(graphics, iconX + 10, iconY + 6, iconX + 13, iconY + 11, foreground); }
            case TEXT -> graphics.text(Minecraft.getInstance().font, "T",
                    iconX + 4, iconY + 3, foreground, false);
            case OUTLINE -> graphics.outline(iconX + 2, iconY + 3, 11, 9, foreground);
            case RECTANGLE -> graphics.fill(iconX + 2, iconY + 3, iconX + 13, iconY + 12, foreground);
            case HOTSPOT -> { graphics.outline(iconX + 1, iconY + 3, 12, 9, foreground);
                graphics.fill(iconX + 6, iconY + 1, iconX + 8, iconY + 14, foreground); }
            case POLYGON -> { line(graphics, iconX + 2, iconY + 3, iconX + 11, iconY + 2, foreground);
                line(graphics, iconX + 11, iconY + 2, iconX + 13, iconY + 11, foreground);
                line(graphics, iconX + 13, iconY + 11, iconX + 3, iconY + 12, foreground);
                line(graphics, iconX + 3, iconY + 12, iconX + 2, iconY + 3, foreground); }
            case PAN -> { line(graphics, iconX + 1, iconY + 7, iconX + 13, iconY + 7, foreground);
                line(graphics, iconX + 7, iconY + 1, iconX + 7, iconY + 13, foreground);
                line(graphics, iconX + 1, iconY + 7, iconX + 4, iconY + 4, foreground);
                line(graphics, iconX + 13, iconY + 7, iconX + 10, iconY + 10, foreground); }
        }
        graphics.disableScissor();
    }

    /**
     * Wraps the canvas renderer's line helper, passing screen pixels as MapPoint coordinates.
     */
    private static void line(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
        MapCanvasRenderer.line(graphics,
                new MapPoint(x1, y1),
                new MapPoint(x2, y2), color);
    }
}

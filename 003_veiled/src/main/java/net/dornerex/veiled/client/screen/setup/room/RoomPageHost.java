/*
 * Bundles a page's screen, its widget add and remove callbacks, and the body rectangle the page
 * draws into. extract clips the page's drawing to the body and shows the tooltip the page returns;
 * position places a widget vertically relative to the body and hides it unless it fits entirely
 * inside, dropping focus from a hidden widget.
 */
package net.dornerex.veiled.client.screen.setup.room;

import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Services a room page receives from its hosting screen: widget registration and clipping to the
 * body area.
 */
public record RoomPageHost(
        Screen screen,
        Consumer<AbstractWidget> add,
        Consumer<AbstractWidget> remove,
        UiRect body
) {
    /**
     * Dragging is stopped before removal, so the screen does not keep dragging a widget that is
     * gone.
     */
    public void clear(Stream<? extends AbstractWidget> widgets) {
        screen.setDragging(false);
        widgets.forEach(remove);
    }

    /**
     * Enables scissor only around content rendered by a page and shows the returned tooltip
     * when the mouse is inside the body.
     */
    public void extract(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            Supplier<Component> draw
    ) {
        // An empty body draws nothing and shows no tooltip.
        if (body.width() == 0 || body.height() == 0) return;

        graphics.enableScissor(body.left(), body.top(), body.right(), body.bottom());
        Component tooltip;
        // The finally block keeps enable and disable paired even when draw throws.
        try {
            tooltip = draw.get();
        } finally {
            graphics.disableScissor();
        }
        if (tooltip != null && body.contains(mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(
                    Minecraft.getInstance().font, tooltip, mouseX, mouseY);
        }
    }

    public void position(AbstractWidget widget, int relativeY) {
        widget.setY(body.top() + relativeY);
        // Visible only when fully inside the body on both axes. For example, with the body top at
        // 40 and bottom at 200, a 20-high widget at relativeY 170 sits at Y 210 with its bottom at
        // 230, so it is hidden.
        widget.visible = widget.getX() >= body.left()
                && widget.getRight() <= body.right()
                && widget.getY() >= body.top()
                && widget.getBottom() <= body.bottom();
        // Focus is cleared so keyboard input cannot reach a hidden widget.
        if (!widget.visible && screen.getFocused() == widget) {
            screen.setFocused(null);
            screen.setDragging(false);
        }
    }
}

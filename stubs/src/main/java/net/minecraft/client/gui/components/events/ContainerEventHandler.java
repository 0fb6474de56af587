// Stand-in for the Minecraft client's ContainerEventHandler (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Passes input on to its children: clicks to the child under the mouse, keys to the focused one. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    default Optional<GuiEventListener> getChildAt(double x, double y) {
        for (GuiEventListener child : children()) {
            if (child.isMouseOver(x, y)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.mouseClicked(event, doubleClick)) {
                setFocused(child);
                if (event.button() == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && isDragging()) {
            setDragging(false);
            if (getFocused() != null) return getFocused().mouseReleased(event);
        }
        return false;
    }

    @Override
    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        return getFocused() != null && isDragging() && event.button() == 0 && getFocused().mouseDragged(event, dx, dy);
    }

    @Override
    default boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        return getChildAt(x, y).filter(child -> child.mouseScrolled(x, y, horizontal, vertical)).isPresent();
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return getFocused() != null && getFocused().keyPressed(event);
    }

    @Override
    default void setFocused(boolean focused) {
        if (!focused) setFocused(null);
    }

    @Override
    default boolean isFocused() {
        return getFocused() != null;
    }
}

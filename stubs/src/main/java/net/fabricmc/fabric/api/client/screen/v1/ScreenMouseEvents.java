// Stand-in for Fabric API's screen mouse events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenEventStore;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;

/** Per-screen mouse events the host fires before the screen handles them; false cancels. */
public final class ScreenMouseEvents {
    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseClick> allowMouseClick(Screen screen) {
        return ScreenEventStore.event(screen, "allow_mouse_click", () -> EventFactory.createArrayBacked(
                AllowMouseClick.class,
                callbacks -> (current, event) -> {
                    for (var callback : callbacks) {
                        if (!callback.allowMouseClick(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ScreenEventStore.event(screen, "allow_mouse_scroll", () -> EventFactory.createArrayBacked(
                AllowMouseScroll.class,
                callbacks -> (current, mouseX, mouseY, horizontalAmount, verticalAmount) -> {
                    for (var callback : callbacks) {
                        if (!callback.allowMouseScroll(current, mouseX, mouseY, horizontalAmount, verticalAmount)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeMouseRelease> beforeMouseRelease(Screen screen) {
        return ScreenEventStore.event(screen, "before_mouse_release", () -> EventFactory.createArrayBacked(
                BeforeMouseRelease.class,
                callbacks -> (current, event) -> {
                    for (var callback : callbacks) {
                        callback.beforeMouseRelease(current, event);
                    }
                }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(Screen screen, MouseButtonEvent event);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount,
                double verticalAmount);
    }

    @FunctionalInterface
    public interface BeforeMouseRelease {
        void beforeMouseRelease(Screen screen, MouseButtonEvent event);
    }
}

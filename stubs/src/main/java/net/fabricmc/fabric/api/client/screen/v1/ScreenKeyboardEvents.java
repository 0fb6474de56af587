// Stand-in for Fabric API's screen keyboard events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenEventStore;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Per-screen key events the host fires before the screen handles a key; a false "allow" cancels it. */
public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {
    }

    public static Event<AllowKeyPress> allowKeyPress(Screen screen) {
        return ScreenEventStore.event(screen, "allow_key_press", () -> EventFactory.createArrayBacked(AllowKeyPress.class,
                callbacks -> (current, event) -> {
                    for (var callback : callbacks) {
                        if (!callback.allowKeyPress(current, event)) {
                            return false;
                        }
                    }
                    return true;
                }));
    }

    public static Event<BeforeKeyPress> beforeKeyPress(Screen screen) {
        return ScreenEventStore.event(screen, "before_key_press", () -> EventFactory.createArrayBacked(BeforeKeyPress.class,
                callbacks -> (current, event) -> {
                    for (var callback : callbacks) {
                        callback.beforeKeyPress(current, event);
                    }
                }));
    }

    public static Event<BeforeKeyRelease> beforeKeyRelease(Screen screen) {
        return ScreenEventStore.event(screen, "before_key_release", () -> EventFactory.createArrayBacked(
                BeforeKeyRelease.class,
                callbacks -> (current, event) -> {
                    for (var callback : callbacks) {
                        callback.beforeKeyRelease(current, event);
                    }
                }));
    }

    @FunctionalInterface
    public interface AllowKeyPress {
        boolean allowKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface BeforeKeyPress {
        void beforeKeyPress(Screen screen, KeyEvent event);
    }

    @FunctionalInterface
    public interface BeforeKeyRelease {
        void beforeKeyRelease(Screen screen, KeyEvent event);
    }
}

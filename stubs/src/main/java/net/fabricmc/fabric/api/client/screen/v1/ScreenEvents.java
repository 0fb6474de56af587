// Stand-in for Fabric API's screen events (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.impl.client.screen.ScreenEventStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Fired by the host around a screen's init; the others are per screen instance. */
public final class ScreenEvents {
    public static final Event<BeforeInit> BEFORE_INIT = EventFactory.createArrayBacked(BeforeInit.class,
            callbacks -> (client, screen, scaledWidth, scaledHeight) -> {
                for (var callback : callbacks) {
                    callback.beforeInit(client, screen, scaledWidth, scaledHeight);
                }
            });

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
            callbacks -> (client, screen, scaledWidth, scaledHeight) -> {
                for (var callback : callbacks) {
                    callback.afterInit(client, screen, scaledWidth, scaledHeight);
                }
            });

    private ScreenEvents() {
    }

    /** Fired when the screen is closed or replaced. */
    public static Event<Remove> remove(Screen screen) {
        return ScreenEventStore.event(screen, "remove", () -> EventFactory.createArrayBacked(Remove.class,
                callbacks -> removed -> {
                    for (var callback : callbacks) {
                        callback.onRemove(removed);
                    }
                }));
    }

    /** Fired before the screen draws itself. */
    public static Event<BeforeExtract> beforeExtract(Screen screen) {
        return ScreenEventStore.event(screen, "before_extract", () -> EventFactory.createArrayBacked(BeforeExtract.class,
                callbacks -> (current, graphics, mouseX, mouseY, tickDelta) -> {
                    for (var callback : callbacks) {
                        callback.beforeExtract(current, graphics, mouseX, mouseY, tickDelta);
                    }
                }));
    }

    /** Fired after the screen drew itself. */
    public static Event<AfterExtract> afterExtract(Screen screen) {
        return ScreenEventStore.event(screen, "after_extract", () -> EventFactory.createArrayBacked(AfterExtract.class,
                callbacks -> (current, graphics, mouseX, mouseY, tickDelta) -> {
                    for (var callback : callbacks) {
                        callback.afterExtract(current, graphics, mouseX, mouseY, tickDelta);
                    }
                }));
    }

    @FunctionalInterface
    public interface BeforeInit {
        void beforeInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface Remove {
        void onRemove(Screen screen);
    }

    @FunctionalInterface
    public interface BeforeExtract {
        void beforeExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }

    @FunctionalInterface
    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta);
    }
}

// Stand-in for Fabric API's per-screen event storage (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.impl.client.screen;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.Screen;

/** The events registered on one screen instance; the host clears them when it initialises the screen again. */
public final class ScreenEventStore {
    private static final Map<Screen, Map<String, Event<?>>> EVENTS = new WeakHashMap<>();

    private ScreenEventStore() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> Event<T> event(Screen screen, String name, Supplier<Event<T>> factory) {
        return (Event<T>) EVENTS.computeIfAbsent(screen, ignored -> new HashMap<>())
                .computeIfAbsent(name, ignored -> factory.get());
    }

    /** Drops every listener registered on the screen (before it is initialised again). */
    public static synchronized void clear(Screen screen) {
        EVENTS.remove(screen);
    }
}

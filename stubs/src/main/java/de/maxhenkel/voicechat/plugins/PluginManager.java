// Stand-in for Simple Voice Chat's plugin loader and event bus (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.plugins;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.fabricmc.loader.api.FabricLoader;

/** Loads the "voicechat" entrypoints as plugins and hands events to their listeners in order. */
public final class PluginManager implements EventRegistration {
    public static final PluginManager INSTANCE = new PluginManager();

    private final Map<Class<?>, List<Consumer<Event>>> listeners = new LinkedHashMap<>();
    private boolean loaded;

    private PluginManager() {
    }

    /** Creates every plugin declared under the "voicechat" entrypoint and lets it register its events. */
    public synchronized void loadPlugins() {
        if (loaded) {
            return;
        }
        loaded = true;
        for (VoicechatPlugin plugin : FabricLoader.getInstance().getEntrypoints("voicechat", VoicechatPlugin.class)) {
            plugin.registerEvents(this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        listeners.computeIfAbsent(eventClass, ignored -> new ArrayList<>()).add((Consumer<Event>) onEvent);
    }

    /** Runs every listener registered for the event's class or a supertype; true when it was not cancelled. */
    public boolean dispatch(Event event) {
        List<Consumer<Event>> matching = new ArrayList<>();
        synchronized (this) {
            listeners.forEach((type, consumers) -> {
                if (type.isInstance(event)) {
                    matching.addAll(consumers);
                }
            });
        }
        for (Consumer<Event> listener : matching) {
            listener.accept(event);
        }
        return !event.isCancelled();
    }
}

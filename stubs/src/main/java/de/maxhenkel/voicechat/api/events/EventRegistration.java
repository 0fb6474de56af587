// Stand-in for the Simple Voice Chat API's event registration (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

/** Plugins register a listener per event class; it runs for events of that class and subclasses. */
public interface EventRegistration {
    <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent);
}

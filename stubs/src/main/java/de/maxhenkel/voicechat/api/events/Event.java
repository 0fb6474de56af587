// Stand-in for the Simple Voice Chat API's event base (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

public interface Event {
    boolean isCancellable();

    /** Stops what the event announces; ignored when the event cannot be cancelled. */
    void cancel();

    boolean isCancelled();
}

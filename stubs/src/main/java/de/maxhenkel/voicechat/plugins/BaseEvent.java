// Stand-in for Simple Voice Chat's event base (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.plugins;

import de.maxhenkel.voicechat.api.events.Event;

/** Holds whether an event may be and was cancelled. */
public abstract class BaseEvent implements Event {
    private final boolean cancellable;
    private boolean cancelled;

    protected BaseEvent(boolean cancellable) {
        this.cancellable = cancellable;
    }

    @Override
    public boolean isCancellable() {
        return cancellable;
    }

    @Override
    public void cancel() {
        if (cancellable) {
            cancelled = true;
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

/*
 * Combines several editor listeners into one that forwards each event to them in the order given.
 * Each forwarded call runs through safely, so a RuntimeException from one listener is logged and
 * the remaining listeners still receive the event.
 */
package net.dornerex.veiled.map.authoring;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;

/** Composition helpers for editor listeners. */
public final class MapEditorListeners {
    private MapEditorListeners() {
    }

    /** Returns a listener that notifies all supplied observers in order and isolates observer failures. */
    public static MapEditorListener combine(MapEditorListener... listeners) {
        // List.of copies the array into an immutable list, so later changes to the array don't
        // reach the combined listener; a null listener or null array fails here with
        // NullPointerException.
        List<MapEditorListener> copy = List.of(listeners);
        return new MapEditorListener() {
            @Override
            public void opened(UUID administrator, MapEditorStatus status) {
                for (MapEditorListener listener : copy) {
                    safely("opened", listener, administrator, () -> listener.opened(administrator, status));
                }
            }

            @Override
            public void changed(UUID administrator, MapEditorStatus status) {
                for (MapEditorListener listener : copy) {
                    safely("changed", listener, administrator, () -> listener.changed(administrator, status));
                }
            }

            @Override
            public void progress(UUID administrator, UUID sessionId, EditorSaveProgress progress) {
                for (MapEditorListener listener : copy) {
                    safely("progress", listener, administrator, () -> listener.progress(administrator, sessionId, progress));
                }
            }

            @Override
            public void closed(UUID administrator, UUID sessionId) {
                for (MapEditorListener listener : copy) {
                    safely("closed", listener, administrator, () -> listener.closed(administrator, sessionId));
                }
            }
        };
    }

    /**
     * Only RuntimeException is caught and logged, with the listener's class name, the event name
     * and the administrator; errors still propagate to the caller.
     */
    private static void safely(String event, MapEditorListener listener, UUID administrator, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException failure) {
            Veiled.LOGGER.error("Map editor listener {} failed during {} for administrator {}",
                listener.getClass().getName(), event, administrator, failure);
        }
    }
}

/*
 * Fans each listener call out to several listeners in order. Each RuntimeException is caught and
 * logged, so one failing listener does not stop the rest.
 */
package net.dornerex.veiled.map;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;

public final class MapEditorListeners {
    private MapEditorListeners() {}

    /** Combines listeners; a failing listener is logged and does not stop the others. */
    public static MapEditorListener combine(MapEditorListener... listeners) {
        // List.of copies the array, so later changes to it do not affect the combined listener,
        // and it throws on a null listener.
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
            public void closed(UUID administrator, UUID sessionId) {
                for (MapEditorListener listener : copy) {
                    safely("closed", listener, administrator, () -> listener.closed(administrator, sessionId));
                }
            }
        };
    }

    /**
     * Only RuntimeException is caught, so an Error still propagates and ends the loop. The failure
     * is passed after the placeholder values so the logger reports it as the exception, including
     * its stack trace.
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

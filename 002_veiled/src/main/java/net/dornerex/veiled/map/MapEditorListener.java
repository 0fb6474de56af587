/*
 * Callbacks for an editor opening, changing and closing. Every method defaults to doing nothing,
 * and NO_OP overrides none of them.
 */
package net.dornerex.veiled.map;

import java.util.UUID;

public interface MapEditorListener {
    MapEditorListener NO_OP = new MapEditorListener() {};

    default void opened(UUID administrator, MapEditorStatus status) {
    }

    default void changed(UUID administrator, MapEditorStatus status) {
    }

    default void closed(UUID administrator, UUID sessionId) {
    }
}

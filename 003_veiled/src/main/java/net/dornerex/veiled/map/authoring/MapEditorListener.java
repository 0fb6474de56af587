package net.dornerex.veiled.map.authoring;

import java.util.UUID;

import net.dornerex.veiled.map.authoring.progress.EditorSaveProgress;

/** Receives map editor session events. */
public interface MapEditorListener {
    /**
     * Every method has an empty default body, so this listener ignores all events.
     */
    MapEditorListener NO_OP = new MapEditorListener() {};

    /** A session was opened. */
    default void opened(UUID administrator, MapEditorStatus status) {
    }

    /** The session state changed. */
    default void changed(UUID administrator, MapEditorStatus status) {
    }

    /** Save progress changed. */
    default void progress(UUID administrator, UUID sessionId, EditorSaveProgress progress) {
    }

    /** The session was closed. */
    default void closed(UUID administrator, UUID sessionId) {
    }
}

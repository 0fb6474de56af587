/*
 * Holds client-side text notes on map pages, keyed by UUID in insertion order and tied to the
 * identity from ClientCartographyState. A change of that identity empties the notes the next time
 * a page is read. At most 128 notes are kept.
 */
package net.dornerex.veiled.client.cartography;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.map.cartography.model.MapPoint;

public final class ClientMapAnnotations {
    public record Note(UUID id, String pageId, MapPoint point, String text) {
    }

    private static String identity = "";
    private static final Map<UUID, Note> notes = new LinkedHashMap<>();

    private ClientMapAnnotations() {
    }

    /**
     * If the cartography identity changed since the last read, all notes are dropped first and the
     * new identity is recorded.
     */
    public static List<Note> page(String pageId) {
        if (!identity.equals(ClientCartographyState.identity())) {
            clear();
            identity = ClientCartographyState.identity();
        }
        return notes.values().stream().filter(note -> note.pageId().equals(pageId)).toList();
    }

    /**
     * Ignored for a stale identity, outside a game, or in preview. page runs first so an identity
     * change clears old notes before saving. Blank text deletes the note. A new id is added only
     * below 128 notes, but an existing id can still be edited at the cap. Text is cut to 120
     * characters.
     */
    public static void save(String match, UUID id, String pageId, MapPoint point, String text) {
        if (!match.equals(ClientCartographyState.identity()) || !ClientGameState.inGame() || ClientCartographyState.preview()) return;
        page(pageId);
        if (text.isBlank()) notes.remove(id);
        else if (notes.containsKey(id) || notes.size() < 128) {
            notes.put(id, new Note(id, pageId, point, text.substring(0, Math.min(120, text.length()))));
        }
    }

    public static boolean full() {
        return notes.size() >= 128;
    }

    public static void clear() {
        identity = "";
        notes.clear();
    }
}

/*
 * Keeps the client's cache of public reference documents (book and match settings), keyed by room
 * epoch and match id and limited to the keys the latest room view permits. authorize must run for
 * a room view before update can store anything, because update rejects any document whose epoch or
 * key is not in the permitted set. authorize also resets everything when the epoch changes and
 * drops documents that are no longer permitted. Readers look up either the current key or a key
 * built from a match id, where a null id maps to the waiting key, and return null or empty when
 * nothing is cached.
 */
package net.dornerex.veiled.client.setup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.documents.BookReferencePayload;
import net.dornerex.veiled.network.view.gameplay.publicview.RolePublicView;
import net.dornerex.veiled.network.view.reference.BookReferenceView;
import net.dornerex.veiled.network.view.reference.PublicMatchSettingsView;
import net.dornerex.veiled.network.view.reference.PublicReferenceDocument;
import net.dornerex.veiled.network.view.reference.ReferenceKey;
import net.dornerex.veiled.network.view.setup.room.RoomView;

/**
 * Client-only book projection for current and archived matches. Stored documents are limited to the
 * keys permitted for the current room epoch.
 */
public final class ClientBookReferenceState {

    /**
     * Null means no room is authorized: documentForMatch then returns null, and update fails its
     * epoch comparison because UUID.equals(null) is false.
     */
    private static UUID epoch;
    private static Set<ReferenceKey> permitted = Set.of();
    private static ReferenceKey current;
    private static final Map<ReferenceKey, PublicReferenceDocument> documents = new HashMap<>();

    private ClientBookReferenceState() {}

    public static void authorize(RoomView room) {
        // A new epoch wipes documents, current and permitted before they are rebuilt, so nothing
        // from an earlier room survives; the same epoch keeps its cached documents.
        if (epoch != null && !epoch.equals(room.roomEpoch())) clear();
        epoch = room.roomEpoch();
        // The waiting key is always permitted, and the match and result keys are added only when
        // the room names them, so at most three keys are permitted.
        Set<ReferenceKey> next = new HashSet<>();
        next.add(new ReferenceKey(epoch, BookReferencePayload.WAITING));
        if (room.matchId() != null) next.add(new ReferenceKey(epoch, room.matchId()));
        if (room.resultMatchId() != null) next.add(new ReferenceKey(epoch, room.resultMatchId()));
        permitted = Set.copyOf(next);
        current = new ReferenceKey(epoch, switch (room.surface()) {
            // Active surfaces point current at the live match and require the room to carry a
            // match id, throwing NullPointerException otherwise; every other surface shows the
            // waiting document.
            case ACTIVE_PARTICIPANT, ACTIVE_OBSERVER -> Objects.requireNonNull(room.matchId());
            default -> BookReferencePayload.WAITING;
        });
        // Drops cached documents whose key is no longer permitted, for example an earlier match's
        // book once the room stops naming that match.
        documents.keySet().retainAll(permitted);
    }

    public static PublicReferenceDocument documentForMatch(UUID matchId) {
        return epoch == null ? null : documents.get(new ReferenceKey(epoch, matchId == null ? BookReferencePayload.WAITING : matchId));
    }

    public static BookReferenceView view() {
        var document = documents.get(current);
        return document == null ? null : document.content().book();
    }

    public static boolean missingDocuments() {
        // Stays true while any permitted key has no stored document; with three permitted keys and
        // an empty cache it stays true until all three documents arrive.
        return !documents.keySet().containsAll(permitted);
    }

    public static BookReferenceView viewForMatch(UUID matchId) {
        var doc = documentForMatch(matchId);
        return doc == null ? null : doc.content().book();
    }

    public static boolean update(BookReferencePayload payload) {
        PublicReferenceDocument incoming = payload.document();
        // Only documents for the authorized epoch and a permitted key are stored.
        if (!incoming.key().roomEpoch().equals(epoch) || !permitted.contains(incoming.key())) return false;
        PublicReferenceDocument old = documents.get(incoming.key());
        // Revisions must strictly increase per key. With revision 4 stored, an incoming 4 is
        // dropped (with a warning if its content differs), an incoming 3 is dropped silently, and
        // an incoming 5 replaces it. The method returns true only when the map changed.
        if (old != null && incoming.revision() <= old.revision()) {
            if (incoming.revision() == old.revision() && !incoming.equals(old)) {
                Veiled.LOGGER.warn("Conflicting reference revision for {}", incoming.key());
            }
            return false;
        }
        documents.put(incoming.key(), incoming);
        return true;
    }

    public static Optional<RolePublicView> role(String roleId) {
        return roleIn(view(), roleId);
    }

    public static Optional<RolePublicView> role(UUID matchId, String roleId) {
        return roleIn(viewForMatch(matchId), roleId);
    }

    /**
     * Returns the first role whose id equals the argument; a null book, meaning no cached
     * document, yields empty.
     */
    private static Optional<RolePublicView> roleIn(BookReferenceView book, String id) {
        return book == null ? Optional.empty() :
                book.roles().stream().filter(role -> role.id().equals(id)).findFirst();
    }

    public static PublicMatchSettingsView settingsForMatch(UUID matchId) {
        var doc = documentForMatch(matchId);
        return doc == null ? null : doc.content().settings();
    }

    public static void clear() {
        epoch = null;
        current = null;
        permitted = Set.of();
        documents.clear();
    }
}

/*
 * Records the room epoch, match and observer session under which a screen was opened, and lets
 * child screens inherit their parent's record. authorized later tells whether a recorded screen
 * still matches the client's state. A screen with no record always counts as authorized. The
 * weak-keyed map drops entries for screens no longer referenced elsewhere, and clear empties it
 * entirely.
 */
package net.dornerex.veiled.client.observer;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.gui.screens.Screen;

public final class ObserverReferenceNavigation {
    private record Scope(UUID room, UUID match, UUID association) {}

    private static final Map<Screen, Scope> owners = new WeakHashMap<>();

    private ObserverReferenceNavigation() {}

    public static void register(Screen screen) {
        RoomView room = ClientRoomState.view();
        // Outside a room, or when not observing, the screen stays unrecorded and therefore
        // authorized.
        if (room == null || !ClientAudienceState.observing()) return;
        owners.put(screen, new Scope(
                room.roomEpoch(),
                ClientAudienceState.matchId(),
                ClientAudienceState.observerSessionId()
        ));
    }

    /**
     * The child shares its parent's Scope object. If the parent has no record, the child gets none
     * either.
     */
    public static void child(Screen back, Screen child) {
        Scope owner = owners.get(back);
        if (owner != null) owners.put(child, owner);
    }

    public static UUID match(Screen screen) {
        Scope owner = owners.get(screen);
        return owner == null ? null : owner.match();
    }

    public static boolean authorized(Screen screen) {
        Scope owner = owners.get(screen);
        // An unrecorded screen is never blocked.
        if (owner == null) return true;

        RoomView room = ClientRoomState.view();
        // All three recorded ids must still equal the live ones and the client must still be in
        // the observed match; any change in room epoch, match or session revokes access.
        return room != null
                && room.roomEpoch().equals(owner.room())
                && owner.match().equals(ClientAudienceState.matchId())
                && owner.association().equals(ClientAudienceState.observerSessionId())
                && ClientAudienceState.inObservedMatch();
    }

    public static void clear() { owners.clear(); }
}

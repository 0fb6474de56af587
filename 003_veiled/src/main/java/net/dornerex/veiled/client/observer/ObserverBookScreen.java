/*
 * Provides a book panel that is valid only for the observer session, room epoch and match that
 * were current when it opened. The session id and epoch are captured once in the constructor and
 * compared against live client state on every tick and on close. Any mismatch closes to no screen
 * at all rather than returning to the previous one.
 */
package net.dornerex.veiled.client.observer;

import java.util.Objects;
import java.util.UUID;

import net.dornerex.veiled.client.screen.book.reference.BookReferenceContext;
import net.dornerex.veiled.client.screen.book.screen.BookPanelScreen;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.setup.ClientRoomState;

/// Book-panel view whose reference context is authorized by the current observer
/// seat and match.
public final class ObserverBookScreen extends BookPanelScreen {
    private final net.minecraft.client.gui.screens.Screen back;
    private final UUID matchId;
    private final UUID roomEpoch;
    private final UUID association;

    /// @param back screen restored when the book closes
    /// @param matchId observed match
    public ObserverBookScreen(net.minecraft.client.gui.screens.Screen back, UUID matchId) {
        // The hand side is read from the local player on each call, and the reference context is
        // fixed to this match id.
        super(() -> net.minecraft.client.Minecraft.getInstance().player.getMainArm(), () -> null,
                null, new BookReferenceContext(() -> matchId, true));
        this.back = back;
        this.matchId = Objects.requireNonNull(matchId);
        ObserverReferenceNavigation.register(this);
        ObserverReferenceNavigation.child(back, this);
        // With no room view at construction, null is stored, and authorized() then passes only
        // while the live epoch compares equal to null.
        roomEpoch = ClientRoomState.view() == null ? null : ClientRoomState.view().roomEpoch();
        association = ClientAudienceState.observerSessionId();
    }

    private boolean authorized() {
        // A book opened without an observer session stores a null association and fails this check
        // on its first tick.
        return association != null
                && Objects.equals(association, ClientAudienceState.observerSessionId())
                && matchId.equals(ClientAudienceState.matchId())
                && ClientAudienceState.inObservedMatch()
                && ClientRoomState.view() != null
                && Objects.equals(roomEpoch, ClientRoomState.view().roomEpoch());
    }

    @Override
    public void tick() {
        if (!authorized()) minecraft.gui.setScreen(null);
        else super.tick();
    }

    @Override
    public void onClose() {
        // The back screen is restored only while still authorized, so a screen tied to a stale
        // session or room is never reopened.
        minecraft.gui.setScreen(authorized() ? back : null);
    }
}

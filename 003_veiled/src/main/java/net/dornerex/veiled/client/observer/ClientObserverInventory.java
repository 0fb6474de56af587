package net.dornerex.veiled.client.observer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.payload.inventory.CancelInventoryOpeningPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.payload.observer.RequestObserverInventoryPayload;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.minecraft.client.Minecraft;

/// Requests and opens the observer inventory.
public final class ClientObserverInventory {
    private static java.util.UUID requestId;
    private static ObserverInventoryOpeningScreen opening;
    private static int ticks;

    private ClientObserverInventory() {
    }

    /// Sends a fresh request for the current observed seat and shows the opening
    /// screen, unless a request is already outstanding.
    ///
    /// @return `true` when the request was sent
    public static boolean request(Minecraft client) {
        // Only one request may be outstanding. Every id the payload carries must exist before
        // anything is sent.
        if (opening != null || client.player == null || !ClientAudienceState.inObservedMatch()
                || ClientRoomState.view() == null
                || ClientAudienceState.matchId() == null
                || ClientAudienceState.observerSessionId() == null) {
            return false;
        }
        // A fresh id per request lets acceptScreen reject a menu answering an earlier request.
        requestId = java.util.UUID.randomUUID();
        opening = new ObserverInventoryOpeningScreen();
        // Budget of 40 client ticks, about 2 seconds at 20 ticks per second.
        ticks = 40;
        // The opening screen must be current before the reply arrives, because acceptScreen
        // requires it.
        client.gui.setScreen(opening);
        ClientPlayNetworking.send(new RequestObserverInventoryPayload(
                ClientRoomState.view().roomEpoch(),
                ClientAudienceState.matchId(), ClientAudienceState.observerSessionId(), requestId));
        return true;
    }

    /// Runs the bounded opening countdown and closes the opening screen when it
    /// expires.
    public static void tick(Minecraft client) {
        // Pre-decrement: starting from 40, the 40th call expires the request.
        if (opening == null || --ticks > 0) return;
        // Close only our own screen. A screen the player opened meanwhile is left alone.
        if (client.gui.screen() == opening) client.gui.setScreen(null);
        clear();
    }

    /// Clears an outstanding request when the opening screen disappears for any
    /// reason.
    public static void screenChanged(net.minecraft.client.gui.screens.Screen screen) {
        // Leaving the opening screen abandons the request. A later reply then fails the id check
        // and is cancelled.
        if (opening != null && screen != opening) clear();
    }

    /// Drops any outstanding request and opening UI without sending a cancellation.
    public static void clear() {
        opening = null;
        requestId = null;
        ticks = 0;
    }

    /// Accepts only the menu matching the outstanding request; otherwise cancels
    /// the server opening and restores the client's current container menu.
    public static boolean acceptScreen(Minecraft client, net.minecraft.client.gui.screens.Screen screen) {
        if (screen instanceof ObserverInventoryScreen inventory) {
            ObserverInventoryMenu.OpeningData data = inventory.getMenu().openingData();
            // The menu is accepted only if the opening screen is still shown and request id, room
            // epoch, match and seat all equal the current state.
            if (opening != null && client.gui.screen() == opening
                    && java.util.Objects.equals(requestId, data.requestId())
                    && ClientRoomState.view() != null
                    && data.roomEpoch().equals(ClientRoomState.view().roomEpoch())
                    && java.util.Objects.equals(data.matchId(), ClientAudienceState.matchId())
                    && java.util.Objects.equals(
                    data.observerSessionId(), ClientAudienceState.observerSessionId())
                    && ClientAudienceState.inObservedMatch()) {
                // Clearing first means the accepted screen no longer counts as an outstanding
                // request.
                clear();
                return true;
            }
            if (client.player != null) {
                java.util.UUID nonce = ClientGameplayOutbox.nonce();
                // The server cancellation is sent only when the outbox has a nonce. The menu is
                // rejected locally either way.
                if (nonce != null) ClientPlayNetworking.send(new CancelInventoryOpeningPayload(
                        nonce, ClientItemRequestIds.create(),
                        new InventoryMenuKey(data.matchId(), data.requestId(), inventory.getMenu().containerId)));
                // Point the player's container menu back at the screen still shown, or the player
                // inventory, so the rejected menu is not left active.
                client.player.containerMenu = client.gui.screen() instanceof net.minecraft.client.gui.screens.inventory.MenuAccess<?> current
                        ? current.getMenu()
                        : client.player.inventoryMenu;
            }
            return false;
        }
        // Screens other than the observer inventory are never blocked here.
        return true;
    }
}

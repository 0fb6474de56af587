/*
 * Runs the client side of opening the mod's inventory: request shows an InventoryOpeningScreen
 * placeholder and sends an INVENTORY_OPEN request. A failure result closes the placeholder, while
 * success arrives as a VeiledScreen whose menu carries the opening request id, which acceptScreen
 * matches. Only one opening is tracked at a time, and replacing the placeholder with another
 * screen abandons it. A VeiledScreen with an opening id that matches nothing is refused, a cancel
 * is sent for its menu, and the player's container menu is reset. tick forgets the accepted screen
 * once the player's menu moves on.
 */
package net.dornerex.veiled.client.session;

import java.util.UUID;

import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.network.ClientGameplayOutbox;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.screen.inventory.InventoryOpeningScreen;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.inventory.CancelInventoryOpeningPayload;
import net.dornerex.veiled.network.payload.inventory.InventoryMenuKey;
import net.dornerex.veiled.network.payload.inventory.InventoryOperationResultPayload;
import net.dornerex.veiled.network.payload.inventory.RequestVeiledInventoryPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class ClientVeiledInventory {
    /**
     * Set together with matchId for the one open request, and cleared together with it.
     */
    private static UUID requestId;
    private static UUID matchId;
    private static InventoryOpeningScreen opening;
    /**
     * Lets acceptScreen approve this screen again while the player's containerMenu is still its
     * menu.
     */
    private static VeiledScreen accepted;

    private ClientVeiledInventory() {
    }

    public static boolean request(Minecraft client) {
        PlayerGameView view = ClientGameState.view();
        UUID nonce = ClientGameplayOutbox.nonce();
        // Refuses a second opening while one is tracked, and also needs a view, a player, a nonce
        // and no required room navigation.
        if (view == null || client.player == null || opening != null || nonce == null || RoomNavigation.required()) {
            return false;
        }
        UUID request = ClientItemRequestIds.create();
        // State is set and the placeholder shown before sending, so a callback or a failed send
        // finds the opening in place.
        requestId = request;
        matchId = view.matchId();
        opening = new InventoryOpeningScreen(view);
        client.gui.setScreen(opening);
        if (!ClientParticipantRequests.send(RequestDeferredPayload.Family.INVENTORY_OPEN,
                new RequestDeferredPayload.Context.Match(view.matchId()), request,
                new RequestVeiledInventoryPayload(nonce, view.matchId(), request), result -> resolved(client, request, result),
                () -> resolved(client, request, null))) {
            // A failed send takes the same cleanup path as an answer without a result.
            resolved(client, request, null);
            return false;
        }
        return true;
    }

    /**
     * Callbacks for an older request id are ignored. A COMPLETED result changes nothing here: the
     * opening stays until acceptScreen sees the matching screen.
     */
    private static void resolved(Minecraft client, UUID request, InventoryOperationResultPayload result) {
        if (opening == null || !request.equals(requestId)
                || result != null && result.status() == InventoryOperationResultPayload.Status.COMPLETED) {
            return;
        }
        // Closes only the placeholder, never a screen the user has since opened.
        if (client.gui.screen() == opening) {
            client.gui.setScreen(null);
        }
        clear();
        if (result != null && result.messageKey() != null) {
            ClientUiState.showPopup(Component.translatable(result.messageKey()), 60L);
        }
    }

    public static void tick(Minecraft client) {
        if (accepted != null && (client.player == null || client.player.containerMenu != accepted.getMenu())) {
            accepted = null;
        }
    }

    public static void screenChanged(Screen screen) {
        // Any screen other than the placeholder abandons the request; seeing the placeholder
        // itself keeps it.
        if (opening == null || screen == opening) {
            return;
        }
        ClientParticipantRequests.abandon(RequestDeferredPayload.Family.INVENTORY_OPEN,
                new RequestDeferredPayload.Context.Match(matchId), requestId);
        clear();
    }

    /**
     * Returning false refuses the screen; screens that are not VeiledScreen, and menus without an
     * opening request id, are always accepted.
     */
    public static boolean acceptScreen(Minecraft client, Screen screen) {
        if (!(screen instanceof VeiledScreen inventory)) {
            return true;
        }
        if (((VeiledInventoryMenu) inventory.getMenu()).openingRequestId() == null) {
            return true;
        }
        if (inventory == accepted && client.player != null && client.player.containerMenu == inventory.getMenu()) {
            return true;
        }
        // Matches only while the placeholder is showing and the ids agree; state is cleared before
        // accepted is set because clear also resets accepted.
        if (opening != null && client.gui.screen() == opening
                && requestId.equals(((VeiledInventoryMenu) inventory.getMenu()).openingRequestId())) {
            ClientParticipantRequests.complete(matchId, requestId, RequestDeferredPayload.Family.INVENTORY_OPEN);
            clear();
            accepted = inventory;
            return true;
        }
        if (client.player != null) {
            PlayerGameView view = ClientGameState.view();
            InventoryMenuKey key = view == null ? null
                    : ((VeiledInventoryMenu) inventory.getMenu()).menuKey(view.matchId());
            UUID nonce = ClientGameplayOutbox.nonce();
            // The cancel is sent only when both a menu key and a nonce exist, and its callbacks do
            // nothing.
            if (key != null && nonce != null) {
                UUID cancel = ClientItemRequestIds.create();
                ClientParticipantRequests.send(RequestDeferredPayload.Family.INVENTORY_CANCEL,
                        new RequestDeferredPayload.Context.Menu(key), cancel,
                        new CancelInventoryOpeningPayload(nonce, cancel, key), result -> {
                        }, () -> {
                        });
            }
            // Points the player's containerMenu back at the current screen's menu, or the player
            // inventory menu, so the refused menu is not left active.
            client.player.containerMenu = client.gui.screen() instanceof MenuAccess<?> current
                    ? current.getMenu()
                    : (AbstractContainerMenu) client.player.inventoryMenu;
        }
        return false;
    }

    public static void clear() {
        requestId = null;
        matchId = null;
        opening = null;
        accepted = null;
    }
}

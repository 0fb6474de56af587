/*
 * Redirects the vanilla survival inventory as it is about to initialise, but only when a player
 * exists and no map editor view is open. Checks run in order. Ordinary observers request the
 * observer inventory, players with lobby setup access outside a game get the setup dashboard, and
 * a restricted inventory policy requests the Veiled inventory. Otherwise the vanilla screen stays.
 * Each action is deferred with client.execute, so it runs after this event returns, and it is
 * dropped if another screen has become current in the meantime.
 */
package net.dornerex.veiled.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.observer.ClientObserverInventory;
import net.dornerex.veiled.client.screen.setup.dashboard.SetupDashboardScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientInventoryPolicyState;
import net.dornerex.veiled.client.session.ClientVeiledInventory;
import net.dornerex.veiled.client.setup.ClientLobbySetupAccessState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;

public final class VeiledScreenHooks {
    private VeiledScreenHooks() {
    }

    public static void register() {
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
            // While room navigation is required, every screen is left alone. The creative
            // inventory passes this test but is turned away once a player is known, so only
            // InventoryScreen is ever redirected.
            if (RoomNavigation.required() || !(screen instanceof InventoryScreen || screen instanceof CreativeModeInventoryScreen)) return;
            LocalPlayer player = client.player;
            if (player == null) {
                return;
            }
            if (screen instanceof CreativeModeInventoryScreen || ClientMapEditorState.view() != null) return;
            // The observer check comes first, so an observer who also has setup access still gets
            // the observer inventory.
            if (ClientAudienceState.isLocalOrdinaryObserver()) {
                client.execute(() -> {
                    if (client.gui.screen() == screen) ClientObserverInventory.request(client);
                });
                return;
            }
            // The dashboard is built now but shown only if the inventory screen is still current
            // when the deferred task runs.
            if (ClientLobbySetupAccessState.canOpen() && !ClientGameState.inGame()) {
                Screen replacement = new SetupDashboardScreen();
                client.execute(() -> {
                    if (client.gui.screen() == screen) client.gui.setScreen(replacement);
                });
                return;
            }
            if (ClientInventoryPolicyState.restricted()) {
                client.execute(() -> {
                    if (client.gui.screen() == screen) ClientVeiledInventory.request(client);
                });
            }
        });
    }
}

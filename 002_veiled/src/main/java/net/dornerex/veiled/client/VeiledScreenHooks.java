/*
 * Replaces the survival inventory, as it opens, with one of the mod's screens chosen from client
 * state. The creative inventory is left alone, as is any inventory opened while a map-editor view
 * exists. The first match wins: observing gives ObserverScreen, setup access outside a game gives
 * MatchSetupScreen, and a restricted inventory gives VeiledScreen. Otherwise the vanilla inventory
 * stays.
 */
package net.dornerex.veiled.client;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.dornerex.veiled.client.screen.MatchSetupScreen;
import net.dornerex.veiled.client.screen.ObserverScreen;
import net.dornerex.veiled.client.screen.VeiledScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;

/** Opens the custom game interface over vanilla inventory-family screens. */
public final class VeiledScreenHooks {
    private VeiledScreenHooks() {}

    public static void register() {
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof InventoryScreen)
                    && !(screen instanceof CreativeModeInventoryScreen)) return;
            LocalPlayer player = client.player;
            if (player == null) return;
            Screen replacement;
            if (screen instanceof CreativeModeInventoryScreen || ClientMapEditorState.view() != null)
                return;
            if (ClientAudienceState.observing()) replacement = new ObserverScreen();
            else if (ClientLobbySetupAccessState.canOpen() && !ClientGameState.inGame())
                replacement = new MatchSetupScreen();
            else if (ClientInventoryPolicyState.restricted())
                replacement = new VeiledScreen(player);
            else return;
            // The swap runs later instead of inside the init event. It is skipped if another
            // screen has replaced the inventory by then.
            client.execute(() -> {
                if (client.gui.screen() == screen) client.gui.setScreen(replacement);
            });
        });
    }
}

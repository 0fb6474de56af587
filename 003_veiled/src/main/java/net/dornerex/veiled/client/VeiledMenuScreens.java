/*
 * Binds the observer and Veiled inventory menu types to the client screens built for them, through
 * an accessor into the vanilla menu-screen registry. A menu of either type that reaches the client
 * before register has run has no screen factory here.
 */
package net.dornerex.veiled.client;

import net.dornerex.veiled.client.observer.ObserverInventoryScreen;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.item.VeiledMenuTypes;
import net.dornerex.veiled.mixin.client.presentation.MenuScreensAccessor;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class VeiledMenuScreens {
    private VeiledMenuScreens() {
    }

    public static void register() {
        MenuScreensAccessor.veiled$register(
                VeiledMenuTypes.OBSERVER_INVENTORY,
                (menu, inventory, title) -> new ObserverInventoryScreen((ObserverInventoryMenu) menu, inventory.player, title)
        );
        MenuScreensAccessor.veiled$register(
                VeiledMenuTypes.INVENTORY,
                new MenuScreens.ScreenConstructor<VeiledInventoryMenu, AbstractContainerScreen<VeiledInventoryMenu>>() {
                    @Override
                    public VeiledScreen create(VeiledInventoryMenu menu, Inventory inventory, net.minecraft.network.chat.Component title) {
                        return new VeiledScreen(menu, inventory.player, title);
                    }
                }
        );
    }
}

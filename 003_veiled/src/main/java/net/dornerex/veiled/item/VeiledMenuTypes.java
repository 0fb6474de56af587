package net.dornerex.veiled.item;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.server.item.inventory.ObserverInventoryMenu;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.core.Registry;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;

/**
 * Both menus open through ExtendedMenuProvider: the client builds its menu from the opening data
 * the server sends, the request id for the inventory and the OpeningData for the observer view.
 */
public final class VeiledMenuTypes {
    public static final MenuType<VeiledInventoryMenu> INVENTORY = Registry.register(
            BuiltInRegistries.MENU,
            Veiled.id("inventory"),
            new ExtendedMenuType<>(VeiledInventoryMenu::new, UUIDUtil.STREAM_CODEC));

    public static final MenuType<ObserverInventoryMenu> OBSERVER_INVENTORY = Registry.register(
            BuiltInRegistries.MENU,
            Veiled.id("observer_inventory"),
            new ExtendedMenuType<>(ObserverInventoryMenu::new, ObserverInventoryMenu.OpeningData.CODEC));

    private VeiledMenuTypes() {
    }

    /**
     * Empty on purpose: calling it loads the class, which registers both menu types.
     */
    public static void initialize() {
    }
}

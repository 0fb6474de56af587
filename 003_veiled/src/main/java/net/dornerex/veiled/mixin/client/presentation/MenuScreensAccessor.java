/*
 * Gives mod code a static route to Minecraft's menu-screen registration, binding a menu type to
 * the screen constructor that opens it.
 */
package net.dornerex.veiled.mixin.client.presentation;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes Minecraft's menu-type-to-screen registration.
 */
@Mixin(MenuScreens.class)
public interface MenuScreensAccessor {
    @Invoker("register")
    static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void veiled$register(
            MenuType<? extends M> menuType,
            MenuScreens.ScreenConstructor<M, U> constructor
    ) {
        // Mixin swaps this body for the register call when the accessor is applied, so the throw
        // runs only if it never was.
        throw new AssertionError();
    }
}

/*
 * Lets screens that implement VeiledScreenInputPolicy keep movement keys and some hotkeys active.
 * Key listeners are attached to each screen in BEFORE_INIT. HELD_KEYS passes only the first press
 * of a physical key, so key-repeat events are ignored. AFTER_INIT re-reads held movement keys from
 * the keyboard. The tick handlers release movement on screens that refuse it and prune HELD_KEYS
 * of keys no longer physically down.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Keeps movement and gameplay keys working while screens that allow them are open. */
public final class VeiledMenuInput {
    /**
     * Physical keys seen pressed inside a screen and not yet released. The set is shared by every
     * screen.
     */
    private static final Set<InputConstants.Key> HELD_KEYS =
            new HashSet<>();

    private VeiledMenuInput() {}

    public static void register() {
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
            ScreenKeyboardEvents.beforeKeyPress(screen).register((ignoredScreen, event) -> {
                // add returns false for a key already held, so repeat events stop here. Holding
                // the toggle key while a screen is open therefore toggles only once.
                if (!HELD_KEYS.add(InputConstants.getKey(event))) return;
                // When the screen refuses movement, every movement mapping is released rather than
                // only the pressed one.
                if (allowMovement(client, screen))
                    setMovementKeyState(client, event, true);
                else
                    releaseMovement(client);
                if (allowGameplayHotkeys(client, screen))
                    VeiledKeyMappings.onScreenKeyPressed(client, event);
            });
            ScreenKeyboardEvents.beforeKeyRelease(screen).register((ignoredScreen, event) -> {
                HELD_KEYS.remove(InputConstants.getKey(event));
                // Release is applied even on screens that refuse movement, so a mapping cannot
                // stay stuck down.
                if (client.player != null) setMovementKeyState(client, event, false);
            });
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            // Keys held before the screen opened produce no press event inside it, so their state
            // is read back from the keyboard.
            if (allowMovement(client, screen)) {
                restoreHeld(client.options.keyUp);
                restoreHeld(client.options.keyDown);
                restoreHeld(client.options.keyLeft);
                restoreHeld(client.options.keyRight);
                restoreHeld(client.options.keyJump);
            }
        });
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Focus and input capture can change while a screen stays open, so the policy is
            // rechecked every tick.
            if (client.gui.screen() != null && !allowMovement(client, client.gui.screen()))
                releaseMovement(client);
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Catches releases that no screen listener saw, such as a key let go after its screen
            // closed.
            HELD_KEYS.removeIf(key -> !InputConstants.isKeyDown(key.getValue()));
            if (client.player == null) HELD_KEYS.clear();
        });
    }

    /**
     * Requires a player, a screen whose policy opts in, no input capture, and no focused text box.
     */
    static boolean allowMovement(Minecraft client, Screen screen) {
        return client.player != null && screen instanceof VeiledScreenInputPolicy policy
                && policy.allowMovement() && !screen.isInputCaptured() && !textInputFocused(screen);
    }

    static boolean allowGameplayHotkeys(
            Minecraft client, Screen screen) {
        // Same gates as allowMovement, plus ClientGameState.inGame() and the separate hotkey
        // opt-in.
        return client.player != null && ClientGameState.inGame()
                && screen instanceof VeiledScreenInputPolicy policy
                && policy.allowGameplayHotkeys() && !screen.isInputCaptured()
                && !textInputFocused(screen);
    }

    private static boolean textInputFocused(Screen screen) {
        // Follows nested container focus down to the leaf; a focused EditBox at the end means the
        // player is typing.
        GuiEventListener focused = screen.getFocused();
        while (focused instanceof ContainerEventHandler container)
            focused = container.getFocused();
        return focused instanceof EditBox;
    }

    /**
     * Also releases shift and sprint, which AFTER_INIT never restores.
     */
    private static void releaseMovement(Minecraft client) {
        for (KeyMapping key : new KeyMapping[] {
                client.options.keyUp, client.options.keyDown, client.options.keyLeft,
                client.options.keyRight, client.options.keyJump,
                client.options.keyShift, client.options.keySprint
        }) key.setDown(false);
    }

    private static void setMovementKeyState(
            Minecraft client, KeyEvent event, boolean down) {
        for (KeyMapping key : new KeyMapping[] {
                client.options.keyUp, client.options.keyDown, client.options.keyLeft,
                client.options.keyRight, client.options.keyJump,
                client.options.keyShift, client.options.keySprint
        }) if (key.matches(event)) key.setDown(down);
    }

    /** Re-derives a movement key's state from the physical keyboard. */
    private static void restoreHeld(KeyMapping key) {
        InputConstants.Key bound = KeyMappingHelper.getBoundKeyOf(key);
        // Only keyboard-bound mappings can be re-read this way; mouse-bound ones are left
        // unchanged.
        if (bound.getType() == InputConstants.Type.KEYBOARD)
            key.setDown(InputConstants.isKeyDown(bound.getValue()));
    }
}

/*
 * Declares the mod's key mappings under one category and routes their presses either to the server
 * or to the mod's screens. Presses arrive two ways. The end-of-tick handler drains each mapping's
 * queued clicks while no screen is open. onScreenKeyPressed is called from screen key handling, so
 * toggle-hand and nominate also work inside screens that allow them. Both paths share toggleHand
 * and nominate, which ignore input while ClientAudienceState.observing() is true. register
 * installs the tick handler and a startup pass that unbinds clashing mappings; each call adds
 * another set of handlers.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.screen.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.ObserverScreen;
import net.dornerex.veiled.client.screen.VeiledErrorScreen;
import net.dornerex.veiled.game.meeting.HandState;
import net.dornerex.veiled.network.payload.ToggleHandPayload;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Registers and handles custom key bindings. */
public final class VeiledKeyMappings {
    private VeiledKeyMappings() {}

    /**
     * One registered category groups all five mappings together in the controls list.
     */
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Veiled.id("gameplay"));

    private static final KeyMapping TOGGLE_HAND =
            KeyMappingHelper.registerKeyMapping(new KeyMapping("key.veiled.toggle_hand",
                    InputConstants.Type.KEYBOARD, 11, CATEGORY));
    private static final KeyMapping NOMINATE =
            KeyMappingHelper.registerKeyMapping(new KeyMapping("key.veiled.nominate",
                    InputConstants.Type.KEYBOARD, 17, CATEGORY));
    public static final KeyMapping OPEN_BOOK_AND_LETTER =
            KeyMappingHelper.registerKeyMapping(new KeyMapping("key.veiled.open_book_and_letter",
                    InputConstants.Type.KEYBOARD, 21, CATEGORY));

    /**
     * Lets screens recognise the book-and-letter key in their own key handling, since a screen's
     * open state stops the tick path below from acting.
     */
    public static boolean matchesBookAndLetter(KeyEvent event) { return OPEN_BOOK_AND_LETTER.matches(event); }
    /**
     * Returns the nominate mapping's current key label, so displayed hints follow the player's
     * rebinding.
     */
    public static Component pointingKeyLabel() { return NOMINATE.getTranslatedKeyMessage(); }
    /**
     * Starts unbound, so it does nothing until the player assigns a key.
     */
    public static final KeyMapping OPEN_MAP_EDITOR = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.veiled.open_map_editor", InputConstants.Type.KEYBOARD, InputConstants.UNKNOWN.getValue(), CATEGORY));
    public static final KeyMapping OPEN_ERRORS = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.veiled.open_errors", InputConstants.Type.KEYBOARD, 13, CATEGORY));

    /**
     * The screen-time path. It does not check for an open screen itself; VeiledMenuInput calls it
     * only when allowGameplayHotkeys passes.
     */
    public static void onScreenKeyPressed(Minecraft client, KeyEvent event) {
        if (TOGGLE_HAND.matches(event))
            toggleHand(client);
        if (NOMINATE.matches(event))
            nominate(client);
    }

    private static void toggleHand(Minecraft client) {
        if (ClientAudienceState.observing())
            return;
        // Sending needs a connected player; with none, the press is dropped.
        if (client.player != null)
            ClientPlayNetworking.send(new ToggleHandPayload());
    }

    private static void nominate(Minecraft client) {
        if (ClientAudienceState.observing()) return;
        if (client.player == null) return;
        // While a map-editor view exists, nominating toggles local pointing state instead of
        // sending a payload to the server.
        if (ClientMapEditorState.view() != null) {
            ClientMapEditorState.togglePointing();
            return;
        }
        // Unlike toggleHand, which sends the no-argument payload, this asks for the POINTING hand
        // state explicitly.
        ClientPlayNetworking.send(new ToggleHandPayload(HandState.POINTING));
    }

    public static void register() {
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
            // The conflict pass only matters when the mod with id voicechat is present.
            if (!FabricLoader.getInstance().isModLoaded("voicechat")) return;
            var changed = false;
            for (var mapping : client.options.keyMappings) {
                var name = mapping.getName();
                // Clears a bound mapping with one of these two names when it shares its key with
                // TOGGLE_HAND or NOMINATE, so one press does not trigger both mods.
                if ((name.equals("key.disable_voice_chat") || name.equals("key.hide_icons"))
                        && !mapping.isUnbound()
                        && (mapping.same(TOGGLE_HAND) || mapping.same(NOMINATE))) {
                    mapping.setKey(InputConstants.UNKNOWN);
                    changed = true;
                }
            }
            if (changed) {
                // resetMapping rebuilds the key lookup so the cleared bindings stop firing now.
                // Saving makes the change persist, so later launches find nothing to change.
                KeyMapping.resetMapping();
                client.options.save();
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each while loop drains every click queued since the last tick. Clicks made while a
            // screen is open are consumed and discarded, so they do not fire after the screen
            // closes.
            while (OPEN_ERRORS.consumeClick()) {
                // The error screen opens only when there is at least one error, and it gets no
                // parent screen.
                if (client.player != null && client.gui.screen() == null
                        && ClientUiState.errorCount() > 0)
                    client.gui.setScreen(new VeiledErrorScreen(null));
            }
            while (TOGGLE_HAND.consumeClick()) {
                if (client.gui.screen() == null) toggleHand(client);
            }
            while (OPEN_BOOK_AND_LETTER.consumeClick()) {
                if (client.player != null && client.gui.screen() == null)
                    client.gui.setScreen(ClientAudienceState.observing() ? new ObserverScreen() : new BookAndLetterScreen(client.player));
            }
            while (NOMINATE.consumeClick()) {
                if (client.gui.screen() == null) nominate(client);
            }
            while (OPEN_MAP_EDITOR.consumeClick()) {
                // The editor panel opens only while a map-editor view exists.
                if (client.player != null && ClientMapEditorState.view() != null && client.gui.screen() == null)
                    client.gui.setScreen(ClientMapEditorState.panel());
            }
        });
    }
}

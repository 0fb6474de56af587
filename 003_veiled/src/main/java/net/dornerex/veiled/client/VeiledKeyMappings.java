/*
 * Registers the mod's gameplay key mappings and routes their presses either to VeiledClientActions
 * or to the screens they open. With no screen open, an end-of-tick handler drains each mapping's
 * queued clicks. While a screen is open, VeiledMenuInput calls the onScreen and shortcut-check
 * methods instead, so hand and pointing gestures also work in menus. At client start it rebinds
 * conflicting keys and saves the options when anything changed.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.cartography.ClientCartographyState;
import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.editor.MapEditorTools;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.observer.ObserverBookScreen;
import net.dornerex.veiled.client.screen.ShopScreen;
import net.dornerex.veiled.client.screen.VeiledErrorScreen;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.cartography.render.MapCanvasRenderer;
import net.dornerex.veiled.client.screen.cartography.viewer.MapLoadingScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.PublishedCartographyScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientShopState;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class VeiledKeyMappings {
	private VeiledKeyMappings() {
	}

	/**
	 * Declared ahead of the mappings because their initializers read it during class
	 * initialization.
	 */
	private static final KeyMapping.Category CATEGORY =
			KeyMapping.Category.register(Veiled.id("gameplay"));
	/**
	 * Default key codes are raw InputConstants keyboard values that players can rebind, so presses
	 * are compared through matches or same rather than by code.
	 */
	public static final KeyMapping TOGGLE_HAND = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.veiled.toggle_hand",
			InputConstants.Type.KEYBOARD,
			11,
			CATEGORY
	));
	private static final KeyMapping NOMINATE = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.veiled.nominate",
			InputConstants.Type.KEYBOARD,
			17,
			CATEGORY
	));
	public static final KeyMapping OPEN_BOOK_AND_LETTER = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.veiled.open_book_and_letter",
			InputConstants.Type.KEYBOARD,
			21,
			CATEGORY
	));

	public static boolean matchesBookAndLetter(KeyEvent event) {
		return OPEN_BOOK_AND_LETTER.matches(event);
	}

	public static Component pointingKeyLabel() {
		return NOMINATE.getTranslatedKeyMessage();
	}

	/**
	 * Bound to InputConstants.UNKNOWN, so it starts unbound and acts only once a player assigns a
	 * key.
	 */
	public static final KeyMapping OPEN_MAP_EDITOR = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.veiled.open_map_editor",
			InputConstants.Type.KEYBOARD,
			InputConstants.UNKNOWN.getValue(),
			CATEGORY
	));
	public static final KeyMapping OPEN_MAP =
			KeyMappingHelper.registerKeyMapping(new KeyMapping(
					"key.veiled.open_map",
					InputConstants.Type.KEYBOARD,
					10,
					CATEGORY
			));
	public static final KeyMapping OPEN_ERRORS =
			KeyMappingHelper.registerKeyMapping(new KeyMapping(
					"key.veiled.open_errors",
					InputConstants.Type.KEYBOARD,
					13,
					CATEGORY
			));
	public static final KeyMapping OPEN_SHOP = KeyMappingHelper.registerKeyMapping(new KeyMapping(
			"key.veiled.open_shop",
			InputConstants.Type.KEYBOARD,
			5,
			CATEGORY
	));

	public static void onScreenKeyPressed(Minecraft client, KeyEvent event) {
		onScreenAction(client, mapping -> mapping.matches(event));
	}

	/**
	 * Returns whether the click hit the hand or pointing mapping; VeiledMenuInput uses that to
	 * cancel the click.
	 */
	public static boolean onScreenMousePressed(Minecraft client, MouseButtonEvent event) {
		return onScreenAction(client, mapping -> mapping.matchesMouse(event));
	}

	public static boolean isGameplayShortcut(MouseButtonEvent event) {
		return TOGGLE_HAND.matchesMouse(event) || NOMINATE.matchesMouse(event)
				|| OPEN_BOOK_AND_LETTER.matchesMouse(event);
	}

	public static boolean isHandGestureShortcut(MouseButtonEvent event) {
		return TOGGLE_HAND.matchesMouse(event) || NOMINATE.matchesMouse(event);
	}

	public static boolean isGameplayShortcut(KeyEvent event) {
		return TOGGLE_HAND.matches(event) || NOMINATE.matches(event);
	}

	/**
	 * Both mappings are tested, so a key bound to both fires the hand toggle and then pointing,
	 * and true is returned once. While room navigation is required, nothing runs and false is
	 * returned.
	 */
	private static boolean onScreenAction(Minecraft client, Predicate<KeyMapping> matches) {
		if (RoomNavigation.required()) {
			return false;
		}
		boolean handled = false;
		if (matches.test(TOGGLE_HAND)) {
			toggleHand(client);
			handled = true;
		}
		if (matches.test(NOMINATE)) {
			nominate(client);
			handled = true;
		}
		return handled;
	}

	/**
	 * Always sends HandState.UP; observers and a missing player send nothing.
	 */
	private static void toggleHand(Minecraft client) {
		if (ClientAudienceState.observing()) {
			return;
		}
		if (client.player != null) {
			VeiledClientActions.toggleHand(HandState.UP);
		}
	}

	private static void nominate(Minecraft client) {
		if (ClientAudienceState.observing()) {
			return;
		}
		if (client.player == null) {
			return;
		}
		// Inside the map editor, the pointing key toggles the editor's own pointing mode locally
		// instead of sending a POINTING gesture.
		if (ClientMapEditorState.view() != null) {
			ClientMapEditorState.togglePointing();
			return;
		}
		VeiledClientActions.toggleHand(HandState.POINTING);
	}

	public static void register() {
		ClientLifecycleEvents.CLIENT_STARTED.register(client -> {
			// resetMapping rebuilds the key lookup after bindings change and save persists them,
			// so both run only when something was rebound.
			if (MapEditorTools.resolveMapConflict()) {
				KeyMapping.resetMapping();
				client.options.save();
			}
			// The rest of this handler applies only when a mod with id voicechat is loaded.
			if (!FabricLoader.getInstance().isModLoaded("voicechat")) {
				return;
			}
			// Unbind voice chat keys that share a key with the hand gesture shortcuts.
			boolean changed = false;
			for (KeyMapping mapping : client.options.keyMappings) {
				// Only bound mappings with those two names are changed, and same compares the
				// bound keys, so a clash is found whatever key the player chose.
				if ((mapping.getName().equals("key.disable_voice_chat")
						|| mapping.getName().equals("key.hide_icons"))
						&& !mapping.isUnbound()
						&& (mapping.same(TOGGLE_HAND) || mapping.same(NOMINATE))) {
					mapping.setKey(InputConstants.UNKNOWN);
					changed = true;
				}
			}
			if (changed) {
				KeyMapping.resetMapping();
				client.options.save();
			}
		});
		// Runs every client tick. Each while loop drains all clicks queued since the last tick, so
		// a press that arrives while its check fails is discarded rather than replayed later.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			MapCanvasRenderer.trimTextures();
			// Loop order settles conflicts, because a screen opened by an earlier loop makes later
			// loops see a non-null screen. For example, if the error and shop keys both fire in
			// one tick while errors are pending, the error screen opens and the shop press is
			// dropped.
			while (OPEN_ERRORS.consumeClick()) {
				if (client.player != null && client.gui.screen() == null && ClientUiState.errorCount() > 0) {
					client.gui.setScreen(new VeiledErrorScreen(null));
				}
			}
			while (OPEN_SHOP.consumeClick()) {
				if (client.player != null && ClientGameState.inGame()
						&& client.gui.screen() == null) {
					ClientUiOpening.begin("shop", ClientShopState.view() != null);
					client.gui.setScreen(new ShopScreen());
				}
			}
			while (TOGGLE_HAND.consumeClick()) {
				if (client.gui.screen() == null) {
					toggleHand(client);
				}
			}
			while (OPEN_BOOK_AND_LETTER.consumeClick()) {
				if (RoomNavigation.required() || client.player == null
						|| client.gui.screen() != null) {
					continue;
				}
				// Observers get the observer book only while inside an observed match, and never
				// fall through to the player book.
				if (ClientAudienceState.observing()) {
					if (ClientAudienceState.inObservedMatch()) {
						client.gui.setScreen(new ObserverBookScreen(
								null,
								ClientAudienceState.matchId()
						));
					}
					continue;
				}
				// Outside a match the general book reference is checked; inside one the check uses
				// the view for the current match id, but both cases open the same
				// BookAndLetterScreen.
				if (!ClientGameState.inGame()) {
					ClientUiOpening.begin("book", ClientBookReferenceState.view() != null);
					client.gui.setScreen(new BookAndLetterScreen<>(
							client.player.containerMenu,
							client.player
					));
					continue;
				}
				ClientUiOpening.begin(
						"book",
						ClientBookReferenceState.viewForMatch(ClientGameState.view().matchId())
								!= null
				);
				client.gui.setScreen(new BookAndLetterScreen<>(
						client.player.containerMenu,
						client.player
				));
			}
			while (NOMINATE.consumeClick()) {
				if (client.gui.screen() == null) {
					nominate(client);
				}
			}
			// Does nothing unless the map editor is active; with no captured region the editor
			// panel opens, otherwise the cartography panel.
			while (OPEN_MAP_EDITOR.consumeClick()) {
				if (client.player == null || ClientMapEditorState.view() == null) {
					continue;
				}
				if (client.gui.screen() == null) {
					client.gui.setScreen(ClientMapEditorState.capturedRegionId() == null
							? ClientMapEditorState.panel()
							: ClientMapEditorState.cartographyPanel(null));
				}
			}
			while (OPEN_MAP.consumeClick()) {
				if (RoomNavigation.required() || client.player == null
						|| client.gui.screen() != null) {
					continue;
				}
				// Editor first, then published maps outside a game. In a game the viewer opens
				// only when a level exists and its dimension id is viewable; every other case,
				// including a null level, shows the loading screen.
				if (ClientMapEditorState.view() != null) {
					client.gui.setScreen(ClientMapEditorState.cartographyPanel(null));
				} else if (!ClientGameState.inGame()) {
					client.gui.setScreen(new PublishedCartographyScreen(null));
				} else if (client.level != null && ClientCartographyState.viewable(
						client.level.dimension().identifier().toString()
				)) {
					client.gui.setScreen(new MapViewerScreen());
				} else {
					client.gui.setScreen(new MapLoadingScreen());
				}
			}
		});
	}
}

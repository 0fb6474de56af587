/*
 * Keeps gameplay input working while a screen is open. For every screen it installs keyboard and
 * mouse listeners that forward the SvcClientUiAdapter shortcut, hand gestures and the book key
 * before the screen sees them. Movement keys pass through when the screen's
 * VeiledScreenInputPolicy allows it. HELD_KEYS records keys already acted on, so auto-repeat fires
 * each action once per physical press, and tick handlers release movement on screens that forbid
 * it and prune keys that are no longer down.
 */
package net.dornerex.veiled.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.Event;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.client.onboarding.ClientOnboarding;
import net.dornerex.veiled.client.screen.book.screen.BookSurface;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.KeyEvent;

public final class VeiledMenuInput {
	/**
	 * Keys seen pressed while a screen is open; add returning false marks a repeat. Entries leave
	 * on a release event, at tick end once the key is up, or all at once when there is no player.
	 */
	private static final Set<InputConstants.Key> HELD_KEYS = new HashSet<>();

	private VeiledMenuInput() {
	}

	public static void register() {
		// Listeners are added at every screen init because these Fabric screen events are
		// registered per screen instance.
		ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
			var keys = ScreenKeyboardEvents.allowKeyPress(screen);
			var guard = Veiled.id("onboarding_input_guard");
			var dispatch = Veiled.id("menu_gameplay_input");
			// The guard phase runs before this dispatch phase and both run before the default
			// phase, so guard listeners see a key before any shortcut here fires.
			keys.addPhaseOrdering(guard, dispatch);
			keys.addPhaseOrdering(dispatch, Event.DEFAULT_PHASE);
			// Returning false cancels the key for the screen; true lets it through.
			keys.register(dispatch, (current, event) -> {
				if (BookGameplayInput.reserves(current, event)
						&& SvcClientUiAdapter.matches(event, current)) {
					if (HELD_KEYS.add(InputConstants.getKey(event))) {
						SvcClientUiAdapter.shortcut(event, current);
					}
					return false;
				}
				if (allowHandGestures(client, current)
						&& VeiledKeyMappings.isGameplayShortcut(event)
						&& !ClientOnboarding.suppressGameplayShortcut(current, event)) {
					// Movement mappings bound to the same key are also marked down, so a gesture
					// key that also moves keeps moving.
					if (HELD_KEYS.add(InputConstants.getKey(event))) {
						if (allowMovement(client, current)) {
							setMovementKeyState(client, event, true);
						}
						VeiledKeyMappings.onScreenKeyPressed(client, event);
					}
					return false;
				}
				// Because of short-circuiting, openBookAndLetters is called only once the other
				// three conditions hold, and the key is cancelled only when it returns true.
				boolean reserved = allowGameplayHotkeys(client, current)
						&& current instanceof VeiledScreen inventory
						&& VeiledKeyMappings.matchesBookAndLetter(event)
						&& inventory.openBookAndLetters();
				return !reserved;
			});
			ScreenKeyboardEvents.beforeKeyPress(screen)
					.register((ignored, event) -> {
						// Repeats stop here, as do keys the dispatch listener already recorded.
						if (!HELD_KEYS.add(InputConstants.getKey(event))) {
							return;
						}
						// On a screen that forbids movement, any fresh key press releases all
						// movement keys instead.
						if (allowMovement(client, screen)) {
							setMovementKeyState(client, event, true);
						} else {
							releaseMovement(client);
						}
					});
			var clicks = ScreenMouseEvents.allowMouseClick(screen);
			clicks.addPhaseOrdering(guard, dispatch);
			clicks.addPhaseOrdering(dispatch, Event.DEFAULT_PHASE);
			// Clicks are not tracked in HELD_KEYS, so each click event is handled.
			clicks.register(dispatch, (current, event) -> {
				if (BookGameplayInput.reserves(current, event)
						&& SvcClientUiAdapter.matches(event, current)) {
					SvcClientUiAdapter.shortcut(event, current);
					return false;
				}
				// Unlike the key path, a suppressed click goes straight to the screen and skips
				// both the gesture and book checks.
				if (ClientOnboarding.suppressGameplayShortcut(current, event)) {
					return true;
				}
				if (allowHandGestures(client, current)
						&& VeiledKeyMappings.onScreenMousePressed(client, event)) {
					return false;
				}
				boolean reserved = allowGameplayHotkeys(client, current)
						&& current instanceof VeiledScreen inventory
						&& VeiledKeyMappings.OPEN_BOOK_AND_LETTER.matchesMouse(event)
						&& inventory.openBookAndLetters();
				return !reserved;
			});
			ScreenKeyboardEvents.beforeKeyRelease(screen)
					.register((ignored, event) -> {
						// Movement is released whatever the screen policy, so a key held before
						// the screen opened does not stay down after it is let go.
						HELD_KEYS.remove(InputConstants.getKey(event));
						if (client.player != null) {
							setMovementKeyState(client, event, false);
						}
					});
		});
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
			// Syncs movement with the physical keys, so holding forward while such a screen opens
			// keeps walking; shift and sprint are not restored.
			if (allowMovement(client, screen)) {
				restoreHeld(client.options.keyUp);
				restoreHeld(client.options.keyDown);
				restoreHeld(client.options.keyLeft);
				restoreHeld(client.options.keyRight);
				restoreHeld(client.options.keyJump);
			}
		});
		ClientTickEvents.START_CLIENT_TICK.register(client -> {
			// Repeats every tick, so movement set down elsewhere is cleared again while the screen
			// stays open.
			if (client.gui.screen() != null && !allowMovement(client, client.gui.screen())) {
				releaseMovement(client);
			}
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Catches releases the screen never reported, such as keys let go after it closed.
			HELD_KEYS.removeIf(key -> !InputConstants.isKeyDown(key.getValue()));
			if (client.player == null) {
				HELD_KEYS.clear();
			}
		});
	}

	static boolean allowMovement(Minecraft client, Screen screen) {
		return client.player != null && screen instanceof VeiledScreenInputPolicy policy
				&& policy.allowMovement() && !MenuInputCapture.captured(screen);
	}

	static boolean allowGameplayHotkeys(Minecraft client, Screen screen) {
		return client.player != null && ClientGameState.inGame()
				&& screen instanceof VeiledScreenInputPolicy policy
				&& policy.allowGameplayHotkeys() && !MenuInputCapture.captured(screen);
	}

	private static boolean allowHandGestures(Minecraft client, Screen screen) {
		var room = ClientRoomState.view();
		// Outside a game, gestures are allowed only in the public lobby with no match, and only on
		// book, VeiledScreen or inventory screens.
		boolean lobbyBookOrInventory = room != null && room.matchId() == null
				&& room.surface() == PlayerSurface.PUBLIC_LOBBY
				&& (screen instanceof BookSurface || screen instanceof VeiledScreen
						|| screen instanceof InventoryScreen
						|| screen instanceof CreativeModeInventoryScreen);
		// A KeyBindsScreen waiting for a new key blocks gestures, so binding the gesture key does
		// not also trigger it.
		return client.player != null && (ClientGameState.inGame() || lobbyBookOrInventory)
				&& !ClientAudienceState.observing()
				&& !RoomNavigation.required() && !(screen instanceof KeyBindsScreen bindings
						&& bindings.selectedKey != null)
				&& !MenuInputCapture.captured(screen);
	}

	private static void releaseMovement(Minecraft client) {
		for (var key : new KeyMapping[] {
				client.options.keyUp,
				client.options.keyDown,
				client.options.keyLeft,
				client.options.keyRight,
				client.options.keyJump,
				client.options.keyShift,
				client.options.keySprint
		}) {
			key.setDown(false);
		}
	}

	private static void setMovementKeyState(Minecraft client, KeyEvent event, boolean down) {
		for (var key : new KeyMapping[] {
				client.options.keyUp,
				client.options.keyDown,
				client.options.keyLeft,
				client.options.keyRight,
				client.options.keyJump,
				client.options.keyShift,
				client.options.keySprint
		}) {
			// Every listed mapping bound to the event's key is updated, so mappings that share one
			// key change together.
			if (key.matches(event)) {
				key.setDown(down);
			}
		}
	}

	private static void restoreHeld(KeyMapping mapping) {
		var key = KeyMappingHelper.getBoundKeyOf(mapping);
		// Mouse-bound mappings are skipped because isKeyDown polls only the keyboard.
		if (key.getType() == InputConstants.Type.KEYBOARD) {
			mapping.setDown(InputConstants.isKeyDown(key.getValue()));
		}
	}
}

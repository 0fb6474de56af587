/*
 * Filters every key and mouse press that reaches a screen, and decides whether to swallow it,
 * route it to a voice or room-navigation shortcut, or let the screen handle it. register attaches
 * listeners to each screen as it initializes and adds a client tick hook, and both consume
 * overloads make the decision. Five static sets record keys and buttons that have already been
 * acted on, so an input that is held down fires its action only once. Release events and the tick
 * prune those sets against the live key and mouse state, and reset empties them when the window
 * loses focus. Recap surfaces have their own sets, so the key that closed a recap stays swallowed
 * and its queued key-mapping clicks keep being drained until it is released.
 */
package net.dornerex.veiled.client.screen.setup.room;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.dornerex.veiled.client.BookGameplayInput;
import net.dornerex.veiled.client.MenuInputCapture;
import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.screen.book.workspace.BookAndLetterScreen;
import net.dornerex.veiled.client.screen.book.workspace.LocalBookAndLetterScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.MapLoadingScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.dornerex.veiled.client.screen.cartography.viewer.PublishedCartographyScreen;
import net.dornerex.veiled.client.screen.recap.RecapOwnedSurface;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

import org.lwjgl.sdl.SDLMouse;
import org.lwjgl.sdl.SDLScancode;

public final class RoomInputRouter {
    /**
     * Keys already handled on the room path. If a key is already in this set, its press counts as
     * a repeat. The tick empties the set whenever room navigation is not required.
     */
    private static final Set<InputConstants.Key> held = new HashSet<>();
    /**
     * Keys that closed a recap surface. While a key is in this set, every press of it is
     * swallowed, and the inventory and book-and-letter clicks are drained.
     */
    private static final Set<InputConstants.Key> recapHeld = new HashSet<>();
    /**
     * Enter, Space and voice keys pressed on a recap surface, so that auto-repeats of them are
     * swallowed.
     */
    private static final Set<InputConstants.Key> recapNavigationHeld = new HashSet<>();
    /**
     * Mouse buttons already acted on, shared by the room path and by recap voice shortcuts.
     */
    private static final Set<Integer> heldMouse = new HashSet<>();
    /**
     * Mouse buttons that closed a recap surface, checked first by the mouse consume.
     */
    private static final Set<Integer> recapMouseHeld = new HashSet<>();

    private RoomInputRouter() {
    }

    public static void register() {
        // Listeners are registered per screen instance during BEFORE_INIT, so every screen that is
        // initialized gets them.
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
            // allowKeyPress cancels the screen's own handling when the callback returns false, so
            // the result of consume is negated.
            ScreenKeyboardEvents.allowKeyPress(screen).register((current, event) -> !consume(current, event));
            // On release the key leaves all three key sets, so the next press counts as a fresh
            // press.
            ScreenKeyboardEvents.beforeKeyRelease(screen).register((current, event) -> {
                held.remove(InputConstants.getKey(event));
                recapHeld.remove(InputConstants.getKey(event));
                recapNavigationHeld.remove(InputConstants.getKey(event));
            });
            ScreenMouseEvents.allowMouseClick(screen).register((current, event) -> !consume(current, event));
            // Releasing a button frees it in both mouse sets.
            ScreenMouseEvents.beforeMouseRelease(screen).register((current, event) -> {
                heldMouse.remove(event.button());
                recapMouseHeld.remove(event.button());
            });
        });
        ClientTickEvents.START_CLIENT_TICK.register(client -> {
            // Release events can be missed while the window is unfocused, so all held state is
            // discarded rather than kept.
            if (!client.getWindow().isFocused()) {
                reset();
                return;
            }
            // Recap keys are pruned against the real key state, because a release may happen while
            // no screen is there to report it.
            recapHeld.removeIf(key -> !InputConstants.isKeyDown(key.getValue()));
            recapNavigationHeld.removeIf(key -> !InputConstants.isKeyDown(key.getValue()));
            // With null pointers the call returns only the button bitmask. Button n is tested at
            // bit n-1, so button 3 is checked against mask 0b100.
            var mouseButtons = SDLMouse.nSDL_GetMouseState(0L, 0L);
            recapMouseHeld.removeIf(button -> (mouseButtons & 1 << (button - 1)) == 0);
            heldMouse.removeIf(button -> (mouseButtons & 1 << (button - 1)) == 0);
            // While any input that closed a recap is still down, queued inventory and
            // book-and-letter clicks are drained every tick, so those mappings never act on the
            // press.
            if (!recapHeld.isEmpty() || !recapMouseHeld.isEmpty()) {
                drainRecapBindings(client);
            }
            // Outside room navigation the room sets are emptied every tick. Held room keys are
            // pruned only while navigation is required.
            if (!RoomNavigation.required()) {
                held.clear();
                heldMouse.clear();
                return;
            }
            held.removeIf(key -> !InputConstants.isKeyDown(key.getValue()));
        });
    }

    /**
     * Returns true to swallow the key. The checks run in a fixed order: recap guards first, then
     * room Escape, then keys reserved by book gameplay (which pass through), then close shortcuts,
     * then room shortcuts.
     */
    public static boolean consume(Screen screen, KeyEvent event) {
        var client = Minecraft.getInstance();
        // A key that closed a recap is swallowed for as long as it stays held.
        if (recapHeld.contains(InputConstants.getKey(event))) {
            drainRecapBindings(client);
            return true;
        }
        if (screen instanceof RecapOwnedSurface && isRecapClose(event, client)) {
            // add succeeds only on the first press, so the recap closes once. Repeats of the key
            // only drain clicks.
            if (recapHeld.add(InputConstants.getKey(event))) {
                screen.onClose();
            }
            drainRecapBindings(client);
            return true;
        }
        // For Enter and Space on a recap surface only the first press falls through; repeats
        // while held are consumed.
        if (screen instanceof RecapOwnedSurface
                && (event.key() == SDLScancode.SDL_SCANCODE_RETURN || event.key() == SDLScancode.SDL_SCANCODE_SPACE)
                && !recapNavigationHeld.add(InputConstants.getKey(event))) {
            return true;
        }
        if (screen instanceof RecapOwnedSurface && SvcClientUiAdapter.matches(event, screen)) {
            // The voice shortcut on a recap fires once per hold, but every repeat is still
            // consumed.
            if (recapNavigationHeld.add(InputConstants.getKey(event))) {
                SvcClientUiAdapter.shortcut(event, screen);
            }
            return true;
        }
        // Escape gets this rule only when the client's connection belongs to the current room
        // session. Otherwise it falls through to the later checks.
        if (RoomNavigation.required()
                && event.isEscape()
                && client.getConnection() != null
                && ClientRoomSession.currentConnection(client.getConnection().getConnection())) {
            return !held.add(InputConstants.getKey(event)); // Only the first Escape press passes; repeats are swallowed.
        }
        // Keys reserved for book gameplay reach the screen untouched, ahead of any close or room
        // shortcut.
        if (BookGameplayInput.reserves(screen, event)) {
            return false;
        }
        // Outside room navigation, and unless another menu has captured input, the map and book
        // keys close their own screens.
        if (!RoomNavigation.required()
                && !MenuInputCapture.captured(screen)
                && closeShortcut(screen, mapping -> mapping.matches(event))) {
            return true;
        }
        // The remaining room shortcuts need an active room session, no captured input, and no text
        // field being edited.
        if (!allowed(screen)) {
            return false;
        }
        var key = InputConstants.getKey(event);
        // Recap surfaces that reach this point skip held tracking, and the voice shortcut's result
        // decides the outcome.
        if (screen instanceof RecapOwnedSurface) {
            return SvcClientUiAdapter.shortcut(event, screen);
        }
        // A repeat of a held key fires nothing. It is still swallowed when it belongs to a
        // shortcut, so auto-repeat of the map key does not reach the screen.
        if (!held.add(key)) {
            return VeiledKeyMappings.OPEN_MAP.matches(event)
                    || VeiledKeyMappings.matchesBookAndLetter(event)
                    || client.options.keyInventory.matches(event)
                    || SvcClientUiAdapter.matches(event, screen);
        }
        // On the first press the voice shortcut is tried first, and room navigation only runs when
        // voice did not handle the key.
        return SvcClientUiAdapter.shortcut(event, screen) || RoomNavigation.shortcut(event);
    }

    /**
     * Escape, the inventory key and the book-and-letter key all close a recap surface.
     */
    private static boolean isRecapClose(KeyEvent event, Minecraft client) {
        return event.isEscape()
                || client.options.keyInventory.matches(event)
                || VeiledKeyMappings.matchesBookAndLetter(event);
    }

    /**
     * consumeClick returns true while clicks remain queued, so each loop empties one mapping's
     * queue.
     */
    private static void drainRecapBindings(Minecraft client) {
        while (client.options.keyInventory.consumeClick()) {
        }
        while (VeiledKeyMappings.OPEN_BOOK_AND_LETTER.consumeClick()) {
        }
    }

    /**
     * Mirrors the key path, without the Escape and Enter/Space rules. Closing a recap by mouse is
     * not guarded once per hold, but later presses of the same held button are caught by the first
     * check.
     */
    public static boolean consume(Screen screen, MouseButtonEvent event) {
        var client = Minecraft.getInstance();
        if (recapMouseHeld.contains(event.button())) {
            drainRecapBindings(client);
            return true;
        }
        if (screen instanceof RecapOwnedSurface
                && (client.options.keyInventory.matchesMouse(event)
                        || VeiledKeyMappings.OPEN_BOOK_AND_LETTER.matchesMouse(event))) {
            recapMouseHeld.add(event.button());
            screen.onClose();
            drainRecapBindings(client);
            return true;
        }
        if (screen instanceof RecapOwnedSurface && SvcClientUiAdapter.matches(event, screen)) {
            if (heldMouse.add(event.button())) {
                SvcClientUiAdapter.shortcut(event, screen);
            }
            return true;
        }
        if (BookGameplayInput.reserves(screen, event)) {
            return false;
        }
        if (!RoomNavigation.required()
                && !MenuInputCapture.captured(screen)
                && closeShortcut(screen, mapping -> mapping.matchesMouse(event))) {
            return true;
        }
        if (!allowed(screen)) {
            return false;
        }
        // voice is computed before navigation, so when a button matches both, only the voice
        // shortcut runs.
        var voice = SvcClientUiAdapter.matches(event, screen);
        var navigation = VeiledKeyMappings.OPEN_MAP.matchesMouse(event)
                || VeiledKeyMappings.OPEN_BOOK_AND_LETTER.matchesMouse(event)
                || client.options.keyInventory.matchesMouse(event);
        if (!voice && !navigation) {
            return false;
        }
        // Only the first press of a held button acts. Later presses are still swallowed.
        if (heldMouse.add(event.button())) {
            if (voice) {
                SvcClientUiAdapter.shortcut(event, screen);
            } else {
                RoomNavigation.shortcut(event);
            }
        }
        return true;
    }

    /**
     * Book screens close on the book-and-letter or inventory mapping, and map screens close on the
     * map mapping. The predicate lets one routine serve both key and mouse matching.
     */
    private static boolean closeShortcut(Screen screen, Predicate<KeyMapping> matches) {
        var client = Minecraft.getInstance();
        var book = (screen instanceof BookAndLetterScreen || screen instanceof LocalBookAndLetterScreen)
                && (matches.test(VeiledKeyMappings.OPEN_BOOK_AND_LETTER)
                || matches.test(client.options.keyInventory));
        var map = (screen instanceof MapViewerScreen
                || screen instanceof MapLoadingScreen
                || screen instanceof PublishedCartographyScreen)
                && matches.test(VeiledKeyMappings.OPEN_MAP);
        if (!book && !map) {
            return false;
        }
        screen.onClose();
        return true;
    }

    /**
     * True only while navigation is required, the connection is the room session's, and the screen
     * neither captures input nor is editing text.
     */
    private static boolean allowed(Screen screen) {
        var client = Minecraft.getInstance();
        return RoomNavigation.required()
                && client.getConnection() != null
                && ClientRoomSession.currentConnection(client.getConnection().getConnection())
                && !screen.isInputCaptured()
                && !RoomNavigation.editingText(screen);
    }

    /**
     * Empties every set, so no key or button counts as held afterwards.
     */
    public static void reset() {
        held.clear();
        heldMouse.clear();
        recapHeld.clear();
        recapNavigationHeld.clear();
        recapMouseHeld.clear();
    }
}

package net.dornerex.veiled.client;

import net.dornerex.veiled.client.screen.book.screen.BookSurface;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Decides which gameplay input a book screen keeps while it is open during the player's own match:
 * the voice bindings reach the voice shortcuts instead of room navigation or the screen.
 */
public final class BookGameplayInput {
    private BookGameplayInput() {
    }

    /** A book over the live match of a participant; observers and the room's books never qualify. */
    public static boolean eligible(Screen screen) {
        return screen instanceof BookSurface && ClientGameState.inGame() && !ClientAudienceState.observing();
    }

    public static boolean reserves(Screen current, KeyEvent event) {
        return eligible(current) && !MenuInputCapture.captured(current) && SvcClientUiAdapter.matches(event, current);
    }

    public static boolean reserves(Screen current, MouseButtonEvent event) {
        return eligible(current) && !MenuInputCapture.captured(current) && SvcClientUiAdapter.matches(event, current);
    }
}

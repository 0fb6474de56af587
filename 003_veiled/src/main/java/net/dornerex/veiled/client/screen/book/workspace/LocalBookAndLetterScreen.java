/*
 * Opens the book-and-letter panel from any screen and returns to that screen when closed. The
 * public constructors read the live game view from ClientGameState. The waitingRoom factory
 * instead passes a supplier that always yields null, so no live game is shown. The player's main
 * arm is read on demand through a method reference.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import net.dornerex.veiled.client.screen.book.screen.BookPanelScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.session.ClientGameState;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

/** Local collection entry above every live or finished match. */
public final class LocalBookAndLetterScreen extends BookPanelScreen {
    private final Screen back;

    public LocalBookAndLetterScreen(Player player, Screen back) {
        this(player, back, null);
    }

    public LocalBookAndLetterScreen(Player player, Screen back, LetterKind initialLetter) {
        this(player, back, initialLetter, false);
    }

    private LocalBookAndLetterScreen(Player player, Screen back, LetterKind initialLetter, boolean waitingRoom) {
        super(player::getMainArm, waitingRoom ? () -> null : ClientGameState::view, initialLetter, null);
        this.back = back;
    }

    public static LocalBookAndLetterScreen waitingRoom(Player player, Screen back) {
        return new LocalBookAndLetterScreen(player, back, null, true);
    }

    /**
     * Closing shows the stored back screen rather than returning to no screen.
     */
    @Override public void onClose() { minecraft.gui.setScreen(back); }
}

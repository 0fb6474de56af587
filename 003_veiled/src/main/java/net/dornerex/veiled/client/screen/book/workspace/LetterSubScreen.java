/*
 * Base for the letter-workspace sub-screens. A view change causes a refresh only when it touches
 * letters, reference or context data. The book-and-letter key returns to the previous screen and
 * is consumed; any other key goes to the parent class.
 */
package net.dornerex.veiled.client.screen.book.workspace;

import java.util.Set;

import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.dornerex.veiled.client.session.UiDomain;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Common refresh and close routing for the letter-workspace sub-screens. */
abstract class LetterSubScreen extends VeiledSubScreen {
    protected LetterSubScreen(Screen back, Component title) {
        super(back, title);
    }

    @Override public final void refreshFromView(Set<UiDomain> changes) {
        // Changes in any other domain leave the screen as it is.
        if (changes.contains(UiDomain.LETTERS) || changes.contains(UiDomain.REFERENCE) || changes.contains(UiDomain.CONTEXT)) {
            refreshFromView();
        }
    }


    @Override
    public boolean keyPressed(KeyEvent event) {
        if (VeiledKeyMappings.matchesBookAndLetter(event)) {
            goBack();
            return true;
        }
        return super.keyPressed(event);
    }
}

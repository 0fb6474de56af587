/*
 * Saves and restores a MultiLineEditBox's cursor, selection anchor, scroll position and focus as a
 * Draft.ViewState. Mixin accessors reach the box's inner text field and its selection start.
 * NotebookScreen captures before it replaces the text and restores afterwards; restore does
 * nothing for null and leaves focus for the screen to set.
 */
package net.dornerex.veiled.client.screen.notebook;

import net.dornerex.veiled.client.notebook.ClientNotebookSession;
import net.dornerex.veiled.mixin.client.notebook.MultiLineEditBoxAccessor;
import net.dornerex.veiled.mixin.client.notebook.MultilineTextFieldAccessor;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.Whence;

public final class NotebookTextEditor {
    private NotebookTextEditor() {
    }

    public static ClientNotebookSession.Draft.ViewState capture(MultiLineEditBox editor) {
        MultilineTextField field = ((MultiLineEditBoxAccessor) editor).veiled$textField();
        int cursor = field.cursor();
        int anchor = ((MultilineTextFieldAccessor) field).veiled$selectCursor();
        return new ClientNotebookSession.Draft.ViewState(cursor, anchor, editor.scrollAmount(), editor.isFocused());
    }

    public static void restore(MultiLineEditBox editor, ClientNotebookSession.Draft.ViewState state) {
        if (state == null) return;
        MultilineTextField field = ((MultiLineEditBoxAccessor) editor).veiled$textField();
        // Place the anchor first, then extend the selection to the cursor.
        field.setSelecting(false);
        field.seekCursor(Whence.ABSOLUTE, state.anchor());
        field.setSelecting(true);
        field.seekCursor(Whence.ABSOLUTE, state.cursor());
        // Selecting is switched off again so that later cursor moves do not keep extending the
        // restored selection.
        field.setSelecting(false);
        // Scroll is applied after the cursor moves, so the saved scroll position is the one that
        // remains.
        editor.setScrollAmount(state.scroll());
    }
}

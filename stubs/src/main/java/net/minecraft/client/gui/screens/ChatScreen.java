// Stand-in for the Minecraft client's ChatScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** The chat input line. */
public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = addRenderableWidget(new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox")));
        input.setMaxLength(256);
        input.setValue(initial);
        setFocused(input);
    }

    /** Enter sends the typed line as the player's chat and closes the screen (commands are typed with the host's "as" line). */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!event.isConfirmation()) return super.keyPressed(event);
        String message = input.getValue().trim();
        if (!message.isEmpty() && !message.startsWith("/") && minecraft.player != null) minecraft.player.connection.sendChat(message);
        minecraft.gui.setScreen(null);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

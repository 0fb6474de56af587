// Stand-in for the Minecraft client's ErrorScreen (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shows an error message. */
public class ErrorScreen extends Screen {
    private final Component message;

    public ErrorScreen(Component title, Component message) {
        super(title);
        this.message = message;
    }
}

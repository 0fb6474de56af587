package net.dornerex.veiled.client.screen.setup.room;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A page shown inside the private-room screen. {@code mount} binds the page to the given
 * {@link RoomPageHost}.
 */
public interface RoomPage {
    /**
     * Binds the page to the host's widget registration and body area.
     */
    void mount(RoomPageHost screen);

    void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

    boolean scroll(double scrollX);

    void refresh();

    void tick();

    /**
     * Called when the page is removed from its host.
     */
    default void unmount() {
    }

    /**
     * Releases resources held by the page.
     */
    default void close() {
    }
}

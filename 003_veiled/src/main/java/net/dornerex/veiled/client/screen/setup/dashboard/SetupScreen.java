/*
 * Base for setup screens that passes the parent screen and title to VeiledSubScreen and reports
 * itself as not a pause screen.
 */
package net.dornerex.veiled.client.screen.setup.dashboard;

import net.dornerex.veiled.client.screen.VeiledSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class SetupScreen extends VeiledSubScreen implements MatchSetupOwnedScreen {
    /**
     * Only subclasses call this constructor, since the class is abstract.
     */
    protected SetupScreen(Screen parent, Component title) {
        super(parent, title);
    }

    /**
     * Setup screens leave the game running while they are open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

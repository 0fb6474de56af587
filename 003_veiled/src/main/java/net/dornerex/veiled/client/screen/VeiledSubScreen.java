package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Child screen that returns to the screen it was opened from. */
public abstract class VeiledSubScreen extends Screen implements LiveVeiledScreen {
    private final Screen back;

    protected VeiledSubScreen(Screen back, Component title) {
        super(title);
        this.back = back;
    }

    public Screen backScreen() {
        return back;
    }

    /** Recorded as a back step, so room navigation keeps the parent chain. */
    protected void goBack() {
        RoomNavigation.back(back);
    }

    @Override
    public void onClose() {
        goBack();
    }
}

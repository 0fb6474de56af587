// Stand-in for the Minecraft client's KeyboardHandler (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

/** Keyboard input of the window: to the open screen, else to the key mappings (Escape opens the game menu); holds the clipboard. */
public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    private final Minecraft minecraft;
    private String clipboard = "";

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        this.clipboard = text;
    }

    /** A key went down (PRESS) or up (RELEASE). */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        InputConstants.Key key = InputConstants.getKey(event);
        Screen screen = minecraft.gui.screen();
        if (action == PRESS && screen != null) {
            if (ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event)) {
                ScreenKeyboardEvents.beforeKeyPress(screen).invoker().beforeKeyPress(screen, event);
                screen.keyPressed(event);
            }
            InputConstants.setDown(event.key(), true);
            return;
        }
        if (action == PRESS && event.isEscape() && minecraft.level != null) {
            minecraft.gui.setScreen(new PauseScreen(true));
            return;
        }
        if (action == RELEASE && screen != null) ScreenKeyboardEvents.beforeKeyRelease(screen).invoker().beforeKeyRelease(screen, event);
        KeyMapping.set(key, action == PRESS);
        if (action == PRESS) KeyMapping.click(key);
    }
}

// Stand-in for the Minecraft client's FriendsButton (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** The title screen's friends button. */
public class FriendsButton extends Button.Plain {
    public FriendsButton(int x, int y, OnPress onPress) {
        super(x, y, 20, 20, Component.translatable("gui.friends"), onPress, DEFAULT_NARRATION);
    }
}

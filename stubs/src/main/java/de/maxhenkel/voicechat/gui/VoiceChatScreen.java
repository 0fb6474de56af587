// Stand-in for Simple Voice Chat's main screen (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The voice chat menu. */
public class VoiceChatScreen extends Screen {
    public VoiceChatScreen() {
        super(Component.translatable("gui.voicechat.voice_chat.title"));
    }
}

// Stand-in for Simple Voice Chat's key mappings (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class KeyEvents {
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("voicechat", "voicechat"));

    public static final KeyMapping KEY_PTT = key("key.push_to_talk", GLFW.GLFW_KEY_CAPS_LOCK);
    public static final KeyMapping KEY_MUTE = key("key.mute_microphone", GLFW.GLFW_KEY_M);
    public static final KeyMapping KEY_DISABLE = key("key.disable_voice_chat", GLFW.GLFW_KEY_N);
    public static final KeyMapping KEY_HIDE_ICONS = key("key.hide_icons", GLFW.GLFW_KEY_H);
    public static final KeyMapping KEY_VOICE_CHAT = key("key.voice_chat", GLFW.GLFW_KEY_V);

    private KeyEvents() {
    }

    private static KeyMapping key(String name, int key) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(name, InputConstants.Type.KEYBOARD, key, CATEGORY));
    }
}

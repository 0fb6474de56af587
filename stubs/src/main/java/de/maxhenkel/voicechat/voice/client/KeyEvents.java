// Stand-in for Simple Voice Chat's key mappings (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import org.lwjgl.sdl.SDLScancode;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/** The voice chat mod's key mappings; its client start (this entrypoint) registers them. */
public final class KeyEvents implements ClientModInitializer {
    private static final KeyMapping.Category CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("voicechat", "voicechat"));

    public static final KeyMapping KEY_PTT = key("key.push_to_talk", SDLScancode.SDL_SCANCODE_CAPSLOCK);
    public static final KeyMapping KEY_MUTE = key("key.mute_microphone", SDLScancode.SDL_SCANCODE_M);
    public static final KeyMapping KEY_DISABLE = key("key.disable_voice_chat", SDLScancode.SDL_SCANCODE_N);
    public static final KeyMapping KEY_HIDE_ICONS = key("key.hide_icons", SDLScancode.SDL_SCANCODE_H);
    public static final KeyMapping KEY_VOICE_CHAT = key("key.voice_chat", SDLScancode.SDL_SCANCODE_V);

    public KeyEvents() {
    }

    @Override
    public void onInitializeClient() {
    }

    private static KeyMapping key(String name, int key) {
        return KeyMappingHelper.registerKeyMapping(new KeyMapping(name, InputConstants.Type.KEYBOARD, key, CATEGORY));
    }
}

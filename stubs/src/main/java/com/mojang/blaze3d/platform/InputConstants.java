// Stand-in for Minecraft's blaze3d InputConstants (host game, not served by any registry); written from this mod's callers.
package com.mojang.blaze3d.platform;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/** Keys are SDL scancodes (keyboard) or button numbers (mouse); held keyboard keys are tracked here. */
public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);
    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    private InputConstants() {
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public static boolean isKeyDown(int key) {
        return DOWN.contains(key);
    }

    /** The host's keyboard input reports each keyboard key going down or up here. */
    public static void setDown(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public enum Type {
        KEYBOARD, MOUSE;

        private final Map<Integer, Key> keys = new ConcurrentHashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public Component getDisplayName() {
            if (value == -1) return Component.translatable("key.keyboard.unknown");
            if (type == Type.MOUSE) return Component.translatable("key.mouse", value + 1);
            try {
                for (Field field : SDLScancode.class.getFields()) {
                    if (field.getName().startsWith("SDL_SCANCODE_") && field.getInt(null) == value) {
                        return Component.literal(field.getName().substring("SDL_SCANCODE_".length()));
                    }
                }
            } catch (IllegalAccessException ignored) {
                // Public constants are always readable.
            }
            return Component.literal(Integer.toString(value));
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}

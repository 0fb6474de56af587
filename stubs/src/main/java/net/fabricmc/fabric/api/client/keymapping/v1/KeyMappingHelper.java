// Stand-in for Fabric API's key mapping helper (no registry serves it); written from this mod's callers.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Adds mod key mappings to the game's controls and reads which key a mapping is bound to. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (REGISTERED.contains(mapping)) {
            throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        REGISTERED.add(mapping);
        return mapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.key();
    }
}

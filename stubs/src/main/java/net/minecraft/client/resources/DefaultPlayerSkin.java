// Stand-in for the Minecraft client's DefaultPlayerSkin (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

/** The built-in skins; a player without a skin of their own gets one chosen by their UUID. */
public final class DefaultPlayerSkin {
    private static final String[] NAMES = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};
    private static final PlayerSkin[] SKINS = new PlayerSkin[NAMES.length * 2];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            SKINS[i] = skin("entity/player/slim/" + NAMES[i]);
            SKINS[i + NAMES.length] = skin("entity/player/wide/" + NAMES[i]);
        }
    }

    private DefaultPlayerSkin() {
    }

    private static PlayerSkin skin(String path) {
        Identifier id = Identifier.withDefaultNamespace(path);
        return new PlayerSkin(new PlayerSkin.Texture(id, Identifier.withDefaultNamespace("textures/" + path + ".png")));
    }

    public static PlayerSkin get(UUID id) {
        return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
    }
}

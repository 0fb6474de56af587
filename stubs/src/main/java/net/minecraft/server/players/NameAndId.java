// Stand-in for Minecraft's NameAndId (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

/** An account's id and name. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}

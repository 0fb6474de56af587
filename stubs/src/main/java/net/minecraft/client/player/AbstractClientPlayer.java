// Stand-in for the Minecraft client's AbstractClientPlayer (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** How much wider than its box the player is for picking; players are picked by their box. */
    public float getPickRadius() {
        return 0.0F;
    }
}

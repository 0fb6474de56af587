// Stand-in for the Minecraft client's ClientLevel (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of the level it is in. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType) {
        super(dimension, dimensionType, true);
    }

    @Override
    public List<AbstractClientPlayer> players() {
        return getAllEntities().stream().filter(AbstractClientPlayer.class::isInstance).map(AbstractClientPlayer.class::cast).toList();
    }
}

// Stand-in for Minecraft's WorldOptions (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.levelgen;

import java.util.concurrent.ThreadLocalRandom;

/** World creation options: the seed. */
public record WorldOptions(long seed) {
    public static WorldOptions defaultWithRandomSeed() {
        return new WorldOptions(ThreadLocalRandom.current().nextLong());
    }
}

// Stand-in for Minecraft's MobEffect (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.effect;

/** A status effect kind. */
public class MobEffect {
    private final int color;
    private final boolean instantaneous;

    public MobEffect(int color, boolean instantaneous) {
        this.color = color;
        this.instantaneous = instantaneous;
    }

    public int getColor() { return color; }
    public boolean isInstantaneous() { return instantaneous; }
}

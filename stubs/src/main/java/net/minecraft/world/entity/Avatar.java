// Stand-in for Minecraft's Avatar (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A humanoid body. */
public class Avatar extends LivingEntity {
    public Avatar(Level level, float width, float height, float maxHealth) {
        super(level, width, height, maxHealth);
    }
}

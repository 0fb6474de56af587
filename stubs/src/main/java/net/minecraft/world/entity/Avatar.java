// Stand-in for Minecraft's Avatar (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A humanoid body with a chosen main arm. */
public class Avatar extends LivingEntity {
    private HumanoidArm mainArm = HumanoidArm.RIGHT;

    public Avatar(Level level, float width, float height, float maxHealth) {
        super(level, width, height, maxHealth);
    }

    @Override
    public HumanoidArm getMainArm() {
        return mainArm;
    }

    public void setMainArm(HumanoidArm arm) {
        this.mainArm = arm;
    }
}

// Stand-in for Minecraft's HumanoidArm (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}

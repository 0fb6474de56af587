// Stand-in for Minecraft's DoorHingeSide (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

public enum DoorHingeSide {
    LEFT, RIGHT
}

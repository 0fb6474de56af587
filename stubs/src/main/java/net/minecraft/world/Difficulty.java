// Stand-in for Minecraft's Difficulty (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}

// Stand-in for Minecraft's InteractionHand (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}

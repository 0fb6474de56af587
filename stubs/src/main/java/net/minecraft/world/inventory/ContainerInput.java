// Stand-in for Minecraft's ContainerInput (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.inventory;

/** The kinds of click a player makes in a container menu. */
public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}

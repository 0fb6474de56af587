// Stand-in for Minecraft's FullChunkStatus (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

/** How far a chunk is loaded, from not accessible to fully ticking. */
public enum FullChunkStatus {
    INACCESSIBLE, FULL, BLOCK_TICKING, ENTITY_TICKING
}

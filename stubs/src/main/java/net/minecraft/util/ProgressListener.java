// Stand-in for Minecraft's ProgressListener (host game, not served by any registry); written from this mod's callers.
package net.minecraft.util;

/** Told how far a long job (such as a save) has come. */
public interface ProgressListener {
}

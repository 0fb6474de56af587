// Stand-in for Minecraft's NbtUtils (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** The DataVersion a saved tag was written with, or -1. */
    public static int getDataVersion(CompoundTag tag) {
        return tag.getInt("DataVersion").orElse(-1);
    }
}

// Stand-in for Minecraft's NbtAccounterException (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

/** NBT input went beyond its byte or depth limit. */
public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}

// Stand-in for Minecraft's ReportedNbtException (host game, not served by any registry); written from this mod's callers.
package net.minecraft.nbt;

/** NBT input that could not be read. */
public class ReportedNbtException extends RuntimeException {
    public ReportedNbtException(String message, Throwable cause) {
        super(message, cause);
    }
}

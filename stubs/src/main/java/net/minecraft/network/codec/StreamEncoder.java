// Stand-in for Minecraft's StreamEncoder (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.codec;

/** Writes a value into a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}

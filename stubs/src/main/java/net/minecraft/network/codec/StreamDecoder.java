// Stand-in for Minecraft's StreamDecoder (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}

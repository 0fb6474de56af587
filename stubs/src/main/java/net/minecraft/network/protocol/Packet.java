// Stand-in for Minecraft's Packet (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.protocol;

/** A message on a game connection, handled by a listener of type T. */
public interface Packet<T> {
}

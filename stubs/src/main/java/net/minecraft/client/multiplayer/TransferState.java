// Stand-in for the Minecraft client's TransferState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.client.multiplayer;

/** What a server transfer carries over to the next connection. */
public record TransferState() {
}

// Stand-in for Minecraft's TicketType (host game, not served by any registry); written from this mod's callers.
package net.minecraft.server.level;

/** A reason to keep chunks loaded: how long a ticket lives (0 = until removed) and its flags. */
public record TicketType(long timeout, int flags) {
}

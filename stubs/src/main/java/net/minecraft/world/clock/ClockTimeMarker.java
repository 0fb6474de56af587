// Stand-in for Minecraft's ClockTimeMarker (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.clock;

/** A named point of a clock's period, in ticks from its start. */
public record ClockTimeMarker(long ticks) {
}

package net.dornerex.veiled.client.screen.book.screen;

/**
 * Marker for screens that can host the rulebook panel.
 */
public interface BookSurface {
}

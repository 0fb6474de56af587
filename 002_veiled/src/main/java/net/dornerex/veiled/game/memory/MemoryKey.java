/*
 * Pairs a string id with a Class token for the value type T.
 */
package net.dornerex.veiled.game.memory;

public record MemoryKey<T>(String id, Class<T> type) {
}

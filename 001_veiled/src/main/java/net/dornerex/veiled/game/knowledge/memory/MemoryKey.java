/*
 * Pairs a string id with a Class token whose type parameter fixes T.
 */
package net.dornerex.veiled.game.knowledge.memory;

public record MemoryKey<T>(String id, Class<T> type) {}

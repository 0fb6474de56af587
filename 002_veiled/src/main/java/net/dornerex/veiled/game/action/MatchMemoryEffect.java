/*
 * Stores a typed value under its memory key when apply is called on a runtime memory.
 */
package net.dornerex.veiled.game.action;

import net.dornerex.veiled.game.memory.MemoryKey;
import net.dornerex.veiled.game.memory.RuntimeMemory;

public record MatchMemoryEffect<T>(MemoryKey<T> key, T value) {
    public void apply(RuntimeMemory memory) {
        memory.set(key, value);
    }
}

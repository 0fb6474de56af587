/*
 * Changes to match-wide runtime memory that apply themselves through apply, and differ only in how
 * the new value is found: Set overwrites, Increment adds, and Merge combines with the stored
 * value.
 */
package net.dornerex.veiled.game.mechanics.action.effect.memory;

import java.util.function.BinaryOperator;

import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;

public sealed interface MatchMemoryEffect<T>
	permits MatchMemoryEffect.Set, MatchMemoryEffect.Increment, MatchMemoryEffect.Merge {

	void apply(RuntimeMemory memory);

	record Set<T>(MemoryKey<T> key, T value) implements MatchMemoryEffect<T> {
		@Override
		public void apply(RuntimeMemory memory) {
			memory.set(key, value);
		}
	}

	/**
	 * A missing entry counts as 0, so amount 3 on an empty key stores 3, and amount -2 on a stored
	 * 5 stores 3; int overflow wraps.
	 */
	record Increment(MemoryKey<Integer> key, int amount) implements MatchMemoryEffect<Integer> {
		@Override
		public void apply(RuntimeMemory memory) {
			memory.set(key, memory.getOrDefault(key, 0) + amount);
		}
	}

	/**
	 * With no stored value the given value is stored unmerged; otherwise merge receives the
	 * previous value first and the new value second.
	 */
	record Merge<T>(MemoryKey<T> key, T value, BinaryOperator<T> merge)
		implements MatchMemoryEffect<T> {
		@Override
		public void apply(RuntimeMemory memory) {
			memory.set(key, memory.get(key).map(previous -> merge.apply(previous, value)).orElse(value));
		}
	}
}

/*
 * Immutable named measurements split into integer and decimal maps. Keys must match a short
 * pattern, decimals must be finite, and no key may appear in both maps, so attributes() merges
 * them with nothing lost.
 */
package net.dornerex.veiled.telemetry;

import java.util.HashMap;
import java.util.Map;

public record TelemetryNumbers(Map<String, Long> integers, Map<String, Double> decimals) {
	public static final TelemetryNumbers EMPTY = new TelemetryNumbers(Map.of(), Map.of());

	public TelemetryNumbers {
		integers = Map.copyOf(integers);
		decimals = Map.copyOf(decimals);
		for (var key : integers.keySet()) validateKey(key);
		for (var entry : decimals.entrySet()) {
			validateKey(entry.getKey());
			// Keeping the two key sets disjoint stops the decimal map from overwriting an integer
			// in attributes().
			if (!Double.isFinite(entry.getValue()) || integers.containsKey(entry.getKey()))
				throw new IllegalArgumentException("Invalid numeric measurement");
		}
	}

	private static void validateKey(String key) {
		if (!key.matches("[A-Za-z0-9_.-]{1,80}")) throw new IllegalArgumentException("Invalid measurement key");
	}

	public Map<String, Object> attributes() {
		var values = new HashMap<String, Object>();
		values.putAll(integers);
		values.putAll(decimals);
		return Map.copyOf(values);
	}
}

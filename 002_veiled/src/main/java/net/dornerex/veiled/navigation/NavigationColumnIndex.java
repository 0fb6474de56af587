/*
 * Groups heights by horizontal column, keyed by NavigationSampling.columnKey, and drops
 * near-duplicates. Both keys and heights come back sorted, so iteration order does not depend on
 * hash order.
 */
package net.dornerex.veiled.navigation;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

/** Distinct heights per horizontal column, returned in sorted order. */
public final class NavigationColumnIndex {
    private final Long2ObjectOpenHashMap<DoubleArrayList> heights = new Long2ObjectOpenHashMap<>();

    public void add(double x, double z, double y) {
        DoubleArrayList values = heights.computeIfAbsent(NavigationSampling.columnKey(x, z),
            ignored -> new DoubleArrayList());
        // A height within 1e-5 of a stored one is skipped, so adding 64.0 and then 64.000001 keeps
        // only 64.0.
        for (int index = 0; index < values.size(); index++)
            if (Math.abs(values.getDouble(index) - y) < 1.0e-5) return;
        values.add(y);
    }

    public long[] keys() {
        long[] keys = heights.keySet().toLongArray();
        Arrays.sort(keys);
        return keys;
    }

    /**
     * The key should come from keys(), because an unknown key makes the map return null and the
     * call throws.
     */
    public double[] heights(long key) {
        double[] result = heights.get(key).toDoubleArray();
        Arrays.sort(result);
        return result;
    }

    public int size() { return heights.size(); }
}

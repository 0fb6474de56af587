/*
 * Collects distinct sample heights for each horizontal column, keyed by the value
 * NavigationSampling.columnKey derives from x and z, and returns keys and heights as sorted
 * arrays.
 */
package net.dornerex.veiled.infrastructure.navigation.graph;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.Arrays;

import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationSampling;

public final class NavigationColumnIndex {
    private final Long2ObjectOpenHashMap<DoubleArrayList> heights =
            new Long2ObjectOpenHashMap<>();

    public void add(double x, double z, double y) {
        var values = heights.computeIfAbsent(
                NavigationSampling.columnKey(x, z),
                ignored -> new DoubleArrayList()
        );
        // Heights within 0.00001 of a stored height count as duplicates, so adding 64.0 and then
        // 64.000001 keeps only 64.0. The scan is linear in the column's height count.
        for (int index = 0; index < values.size(); index++) {
            if (Math.abs(values.getDouble(index) - y) < 0.00001D) {
                return;
            }
        }
        values.add(y);
    }

    public long[] keys() {
        long[] keys = heights.keySet().toLongArray();
        // Keys come back in ascending order of their long value.
        Arrays.sort(keys);
        return keys;
    }

    public double[] heights(long key) {
        // A key that was never added makes get return null, and this line then throws. The copy is
        // sorted ascending on each call.
        double[] result = heights.get(key).toDoubleArray();
        Arrays.sort(result);
        return result;
    }

    public int size() {
        return heights.size();
    }
}

// Stand-in for DataFixerUpper's value format (no registry serves it); written from this mod's callers.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

/** Builds values of one serialized format (for example JSON) for codecs to encode into. */
public interface DynamicOps<T> {
    T createString(String value);

    T createLong(long value);

    T createDouble(double value);

    T createFloat(float value);

    T createMap(Map<T, T> entries);

    T createList(List<T> values);
}

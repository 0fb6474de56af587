// Stand-in for Minecraft's Property (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named block-state property with a fixed list of values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    /** The value as written in a state string, e.g. "true", "north", "15". */
    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        return getPossibleValues().stream().filter(value -> getName(value).equals(text)).findFirst();
    }

    public Value<T> value(T value) {
        return new Value<>(this, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", values=" + getPossibleValues() + "}";
    }

    /** One property set to one of its values. */
    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() {
            return property.getName(value);
        }

        @Override
        public String toString() {
            return property.getName() + "=" + valueName();
        }
    }
}

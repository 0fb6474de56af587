// Stand-in for Minecraft's EnumProperty (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/**
 * Names values by the lowercased enum constant, where Minecraft uses each value's serialized name.
 */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, Class<E> type, List<E> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type, E... values) {
        return new EnumProperty<>(name, type, List.of(values));
    }

    @Override
    public List<E> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(E value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}

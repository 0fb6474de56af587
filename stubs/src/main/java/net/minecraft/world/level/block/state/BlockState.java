// Stand-in for Minecraft's BlockState (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One block with one value for each of its properties; states are shared, so == compares them. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private final Map<Property<?>, Comparable<?>> values;
    private List<BlockState> siblings;

    BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner);
        this.values = Map.copyOf(values);
    }

    void link(List<BlockState> all) {
        this.siblings = all;
    }

    public Collection<Property<?>> getProperties() {
        return getBlock().getStateDefinition().getProperties();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + getBlock());
        return property.getValueClass().cast(value);
    }

    /** The sibling state with the property set to the value. */
    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + getBlock());
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + getBlock());
        if (values.get(property).equals(value)) return this;
        // Searches every state on each call, where Minecraft looks the neighbouring state up in a
        // table built in advance; both give the same state.
        for (BlockState sibling : siblings) {
            if (sibling.values.get(property).equals(value) && sameExcept(sibling, property)) return sibling;
        }
        throw new IllegalStateException("No state for " + property.getName() + "=" + value);
    }

    /** The sibling state with the property at its next value. */
    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> possible = property.getPossibleValues();
        T current = getValue(property);
        return setValue(property, possible.get((possible.indexOf(current) + 1) % possible.size()));
    }

    /** Every property with its value, in declaration order. */
    public Stream<Property.Value<?>> getValues() {
        return getProperties().stream().map(this::valueOf);
    }

    private <T extends Comparable<T>> Property.Value<T> valueOf(Property<T> property) {
        return property.value(getValue(property));
    }

    private boolean sameExcept(BlockState other, Property<?> except) {
        for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
            if (entry.getKey() != except && !entry.getValue().equals(other.values.get(entry.getKey()))) return false;
        }
        return true;
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    @Override
    public String toString() {
        String properties = getValues().map(Property.Value::toString).collect(Collectors.joining(","));
        return getBlock() + (properties.isEmpty() ? "" : "[" + properties + "]");
    }
}

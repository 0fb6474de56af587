// Stand-in for Minecraft's StateDefinition (host game, not served by any registry); written from this mod's callers.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of a block and every state their values combine into. */
public final class StateDefinition {
    private final List<Property<?>> properties;
    private final List<BlockState> states;

    private StateDefinition(Block owner, List<Property<?>> properties) {
        // Keeps properties in declaration order, where Minecraft sorts them by name, so
        // getProperties, the order of states, any() and a state's printed form can differ from
        // Minecraft's.
        this.properties = List.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        List<BlockState> made = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) made.add(new BlockState(owner, values));
        this.states = List.copyOf(made);
        for (BlockState state : states) state.link(states);
    }

    public Collection<Property<?>> getProperties() {
        return properties;
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }

    public BlockState any() {
        return states.get(0);
    }

    /** Collects the properties a block declares. */
    public static final class Builder {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) {
            this.owner = owner;
        }

        public Builder add(Property<?>... added) {
            for (Property<?> property : added) {
                if (properties.stream().anyMatch(p -> p.getName().equals(property.getName())))
                    throw new IllegalArgumentException("Duplicate property " + property.getName());
                properties.add(property);
            }
            return this;
        }

        public StateDefinition create() {
            return new StateDefinition(owner, properties);
        }
    }
}

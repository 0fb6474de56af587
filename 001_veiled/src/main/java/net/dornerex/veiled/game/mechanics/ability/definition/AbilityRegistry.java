package net.dornerex.veiled.game.mechanics.ability.definition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dornerex.veiled.game.content.core.CoreContent;

/**
 * Registry for ability definitions, indexed by string ID.
 *
 * Built-in abilities are registered through {@link CoreContent}.
 * Duplicate IDs throw IllegalArgumentException.
 */
public final class AbilityRegistry {
    /**
     * Shared by the whole process with no locking here. Insertion order is kept, so all() lists
     * definitions in registration order.
     */
    private static final Map<String, AbilityDefinition> DEFINITIONS = new LinkedHashMap<>();

    private AbilityRegistry() {}

    /**
     * Register an ability definition.
     *
     * @param def ability definition to register
     * @throws IllegalArgumentException if ID is already registered
     */
    public static void register(AbilityDefinition def) {
        // The first registration wins. A duplicate id throws and leaves the map unchanged.
        if (DEFINITIONS.putIfAbsent(def.id(), def) != null) {
            throw new IllegalArgumentException("Duplicate ability id " + def.id());
        }
    }

    /**
     * Get an ability definition by ID.
     *
     * @param id ability identifier
     * @return ability definition
     * @throws IllegalArgumentException if ID is not registered
     */
    public static AbilityDefinition get(String id) {
        AbilityDefinition definition = DEFINITIONS.get(id);
        // Unknown ids, null included, throw rather than return null.
        if (definition == null) throw new IllegalArgumentException("Unknown ability " + id);
        return definition;
    }

    /**
     * Get all registered ability definitions.
     *
     * @return unmodifiable collection of all definitions
     */
    public static Collection<AbilityDefinition> all() {
        // This is a read-only live view, so definitions registered later appear in it.
        return Collections.unmodifiableCollection(DEFINITIONS.values());
    }

    /**
     * Initialize the ability registry by loading core content.
     */
    public static void initialize() {
        CoreContent.initialize();
    }
}

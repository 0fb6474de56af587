/*
 * Keeps a static map of ability definitions keyed by id, in registration order, shared across the
 * process. initialize delegates to CoreContent.initialize. get throws for unknown ids rather than
 * returning null.
 */
package net.dornerex.veiled.game.ability;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.dornerex.veiled.game.core.CoreContent;

public final class AbilityRegistry {
    private static final Map<String, AbilityDefinition> DEFINITIONS = new LinkedHashMap<>();

    private AbilityRegistry() {
    }

    /**
     * putIfAbsent keeps the first definition for an id; a second registration throws and leaves
     * the map unchanged.
     */
    public static void register(AbilityDefinition definition) {
        if (DEFINITIONS.putIfAbsent(definition.id(), definition) != null) {
            throw new IllegalArgumentException("Duplicate ability id " + definition.id());
        }
    }

    public static AbilityDefinition get(String id) {
        AbilityDefinition value = DEFINITIONS.get(id);
        if (value == null) throw new IllegalArgumentException("Unknown ability " + id);
        return value;
    }

    /**
     * The returned view is read-only but reflects later registrations, in registration order.
     */
    public static Collection<AbilityDefinition> all() {
        return Collections.unmodifiableCollection(DEFINITIONS.values());
    }

    public static void initialize() {
        CoreContent.initialize();
    }
}

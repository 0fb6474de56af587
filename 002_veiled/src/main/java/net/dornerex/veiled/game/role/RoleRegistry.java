/*
 * Keeps one process-wide table of role definitions keyed by id. register fills it; all, get and
 * find read it; initialize hands off to CoreContent.initialize.
 */
package net.dornerex.veiled.game.role;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.dornerex.veiled.game.core.CoreContent;

public final class RoleRegistry {
    /**
     * Insertion-ordered, so all() lists roles in the order they were registered.
     */
    private static final Map<String, RoleDefinition> ROLES = new LinkedHashMap<>();

    private RoleRegistry() {
    }

    public static void register(RoleDefinition role) {
        // putIfAbsent returns the existing entry on a clash, so a second registration under the
        // same id throws and the first definition stays.
        if (ROLES.putIfAbsent(role.id(), role) != null) {
            throw new IllegalArgumentException("Duplicate role id " + role.id());
        }
    }

    public static Collection<RoleDefinition> all() {
        // Wraps the live values collection, so roles registered later show up through an earlier
        // returned view.
        return Collections.unmodifiableCollection(ROLES.values());
    }

    /**
     * Throws for an unknown id, whereas find returns an empty Optional for the same input.
     */
    public static RoleDefinition get(String id) {
        var role = ROLES.get(id);
        if (role == null) {
            throw new IllegalArgumentException("Unknown role " + id);
        }
        return role;
    }

    public static Optional<RoleDefinition> find(String id) {
        return Optional.ofNullable(ROLES.get(id));
    }

    public static void initialize() {
        CoreContent.initialize();
    }
}

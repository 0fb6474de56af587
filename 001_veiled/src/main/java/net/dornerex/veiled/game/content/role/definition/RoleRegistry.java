/*
 * Keeps a process-wide map of role definitions keyed by id, in registration order for all(). The
 * get method fails fast on an unknown id, while find returns an empty Optional.
 */
package net.dornerex.veiled.game.content.role.definition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.dornerex.veiled.game.content.core.CoreContent;

public final class RoleRegistry {

    private static final Map<String, RoleDefinition> ROLES = new LinkedHashMap<>();

    private RoleRegistry() {
    }

    public static void register(RoleDefinition role) {
        // putIfAbsent keeps the first definition, so a duplicate id throws without replacing the
        // role already registered.
        if (ROLES.putIfAbsent(role.id(), role) != null) {
            throw new IllegalArgumentException("Duplicate role id " + role.id());
        }
    }

    /**
     * The view wraps the live values collection, so it also shows roles registered after this
     * call.
     */
    public static Collection<RoleDefinition> all() {
        return Collections.unmodifiableCollection(ROLES.values());
    }

    public static RoleDefinition get(String id) {
        RoleDefinition role = ROLES.get(id);
        if (role == null) throw new IllegalArgumentException("Unknown role " + id);
        return role;
    }

    public static Optional<RoleDefinition> find(String id) {
        return Optional.ofNullable(ROLES.get(id));
    }

    public static void initialize() {
        CoreContent.initialize();
    }
}

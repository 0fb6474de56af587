/*
 * Builds and recognises identifiers of runtime dimensions, which sit in the veiled namespace with
 * a path that starts with runtime/.
 */
package net.dornerex.veiled.world;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class RuntimeDimensionIds {
    public static final String NAMESPACE = "veiled";
    public static final String PATH_PREFIX = "runtime/";
    private RuntimeDimensionIds() { }

    public static Identifier create(String runtimeId) {
        // Colons are not allowed in an identifier path, so they become slashes:
        // create("map:arena") gives veiled:runtime/map/arena.
        return Identifier.fromNamespaceAndPath(NAMESPACE,
                PATH_PREFIX + runtimeId.replace(':', '/'));
    }

    public static boolean isRuntime(ServerLevel level) {
        return isRuntime(level.dimension());
    }

    public static boolean isRuntime(ResourceKey<Level> key) {
        return isRuntime(key.identifier());
    }

    public static boolean isRuntime(Identifier id) {
        return id.getNamespace().equals(NAMESPACE)
                && id.getPath().startsWith(PATH_PREFIX);
    }

    public static boolean isRuntime(String rawId) {
        // An id that fails to parse counts as not a runtime dimension instead of throwing.
        try {
            return isRuntime(Identifier.parse(rawId));
        } catch (RuntimeException malformed) {
            return false;
        }
    }
}

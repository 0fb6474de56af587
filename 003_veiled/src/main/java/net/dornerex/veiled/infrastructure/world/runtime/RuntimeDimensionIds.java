/*
 * Builds and recognizes dimension identifiers for runtime levels: the veiled namespace plus a
 * runtime/ path prefix. create and every isRuntime overload share these two constants.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class RuntimeDimensionIds {
    public static final String NAMESPACE = "veiled";
    public static final String PATH_PREFIX = "runtime/";

    private RuntimeDimensionIds() {
    }

    public static Identifier create(final String runtimeId) {
        // Colons become slashes so a namespaced id fits into one path. For example, "a:b" gives
        // veiled:runtime/a/b.
        return Identifier.fromNamespaceAndPath(NAMESPACE, PATH_PREFIX + runtimeId.replace(':', '/'));
    }

    public static boolean isRuntime(final ServerLevel level) {
        return isRuntime(level.dimension());
    }

    public static boolean isRuntime(final ResourceKey<Level> key) {
        return isRuntime(key.identifier());
    }

    public static boolean isRuntime(final Identifier id) {
        return id.getNamespace().equals(NAMESPACE) && id.getPath().startsWith(PATH_PREFIX);
    }

    public static boolean isRuntime(final String rawId) {
        try {
            return isRuntime(Identifier.parse(rawId));
        } catch (final RuntimeException malformed) {
            return false;
        }
    }
}

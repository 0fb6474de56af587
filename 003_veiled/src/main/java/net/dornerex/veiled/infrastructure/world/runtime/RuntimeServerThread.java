/*
 * Throws IllegalStateException unless the caller is on the given server's own thread. Lifecycle
 * and publishing entry points call it first.
 */
package net.dornerex.veiled.infrastructure.world.runtime;

import net.minecraft.server.MinecraftServer;

final class RuntimeServerThread {
    private RuntimeServerThread() {
    }

    static void require(final MinecraftServer server) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("World lifecycle must run on the server thread");
        }
    }
}

/*
 * Scope guard for saving a runtime. acquire closes containers open in its level and raises the
 * tracker's protection count. close lowers the count at most once, so repeated close calls cannot
 * unbalance it.
 */
package net.dornerex.veiled.map.runtime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class EditorSaveGuard implements AutoCloseable {
    private final ServerLevel level;
    private boolean closed;

    private EditorSaveGuard(ServerLevel level) {
        this.level = level;
    }

    static EditorSaveGuard acquire(RuntimeMap runtime) {
        ServerLevel level = runtime.level();
        if (level != null) {
            level.players().forEach(player -> player.closeContainer());
        }
        EditorWorldMutationTracker.protect(level);
        return new EditorSaveGuard(level);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        EditorWorldMutationTracker.unprotect(level);
    }
}

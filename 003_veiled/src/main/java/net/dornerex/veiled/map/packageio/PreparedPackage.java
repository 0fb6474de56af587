/*
 * Owns a staging work directory containing a prepared package, together with its release and an
 * ownership handle. Closing it deletes the work tree unless transfer() was called first, then
 * releases ownership and deletes the lock file.
 */
package net.dornerex.veiled.map.packageio;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.dornerex.veiled.hosting.catalogue.release.MapRelease;
import net.dornerex.veiled.infrastructure.world.storage.FileTreeOps;

public final class PreparedPackage implements AutoCloseable {
    private final Path work;
    private final MapRelease release;
    private final Closeable ownership;
    private boolean transferred;

    PreparedPackage(Path work, MapRelease release, Closeable ownership) {
        this.work = work; this.release = release; this.ownership = ownership;
    }

    // Lock files live in a sibling "<parent>-staging-locks" directory.
    static Path lockPath(Path work) {
        // For example, work /a/staging/x maps to /a/staging-staging-locks/x.lock.
        return work.getParent().resolveSibling(work.getParent().getFileName() + "-staging-locks").resolve(work.getFileName() + ".lock");
    }

    public Path root() { return work.resolve("payload"); }
    Path work() { return work; }
    MapRelease release() { return release; }
    /**
     * After transfer, close keeps the work tree and only releases ownership and the lock file.
     */
    void transfer() { transferred = true; }

    @Override public void close() throws IOException {
        // The finally block ensures ownership is released and the lock file removed even if
        // deleting the tree fails.
        try { if (!transferred) FileTreeOps.deleteTree(work); } finally {
            ownership.close(); Files.deleteIfExists(lockPath(work));
        }
    }
}

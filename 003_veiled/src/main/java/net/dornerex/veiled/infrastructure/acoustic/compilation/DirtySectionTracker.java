package net.dornerex.veiled.infrastructure.acoustic.compilation;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** Conservative dirty-section tracker for geometry-relevant world mutations. */
public final class DirtySectionTracker {
    private final Set<Long> dirty = new HashSet<>();
    /**
     * Starts fully dirty, so the first capture after creation copies every section until
     * markCapturedRevision runs.
     */
    private boolean all = true;
    private long revision;

    /** Marks the changed section and all adjacent sections. */
    public void blockChanged(BlockPos position) {
        // Every mutation bumps the revision, even while all is set, so a capture in progress sees
        // a mismatch and skips storing.
        revision++;
        // While everything is dirty, single sections are not tracked.
        if (all) return;
        int x = position.getX() >> 4;
        int y = position.getY() >> 4;
        int z = position.getZ() >> 4;
        // Marks the 3 × 3 × 3 = 27 sections around and including the changed one.
        for (int dx = -1; dx <= 1; dx++)
            for (int dy = -1; dy <= 1; dy++)
                for (int dz = -1; dz <= 1; dz++) dirty.add(SectionPos.asLong(x + dx, y + dy, z + dz));
    }

    /** Block entities can alter acoustic blocking; seal conservatively. */
    public void blockEntityChanged(BlockPos position) {
        blockChanged(position);
    }

    /** Forces a full capture for external mutations whose block position cannot be known. */
    public void invalidateAll() {
        revision++;
        all = true;
        dirty.clear();
    }

    /** Returns an immutable copy of currently dirty sections. */
    public Set<Long> dirtySections() {
        return Set.copyOf(dirty);
    }

    /** Whether a complete in-bounds capture is required. */
    public boolean allDirty() {
        return all;
    }

    /** Returns a monotonic counter suitable as part of a geometry cache key. */
    public long revision() {
        return revision;
    }

    /** Clears all dirty state after a completed capture. */
    public void markCapturedRevision() {
        all = false;
        dirty.clear();
    }
}

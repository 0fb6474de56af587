/*
 * Remembers, per speaker, the last solved path together with the endpoints, world generation and
 * geometry it was solved against.
 */
package net.dornerex.veiled.client.voice.geometry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class VoicePathCache {
    public record Entry(
            long worldGeneration,
            long geometryRevision,
            Vec3 speaker,
            Vec3 listener,
            VoiceGeometrySnapshot scene,
            VoicePathSolver.Result result,
            long geometryCapturedNanos,
            long endpointsObservedNanos) {
        /**
         * Reuse needs the same world generation and both endpoints strictly closer than movement.
         * With 0.5 the squared limit is 0.25, so a 0.4 shift (0.16) matches. Revision and scene
         * are not compared here.
         */
        public boolean matches(long generation, Vec3 source, Vec3 target, double movement) {
            return worldGeneration == generation
                    && speaker.distanceToSqr(source) < movement * movement
                    && listener.distanceToSqr(target) < movement * movement;
        }
    }

    private final Map<UUID, Entry> entries = new HashMap<>();

    public Entry get(UUID speaker) {
        return entries.get(speaker);
    }

    public void put(UUID speaker, Entry entry) {
        entries.put(speaker, entry);
    }

    public void remove(UUID speaker) {
        entries.remove(speaker);
    }

    /**
     * Drops the entries of speakers absent from the given set.
     */
    public void retain(Set<UUID> speakers) {
        entries.keySet().retainAll(speakers);
    }

    public void clear() {
        entries.clear();
    }
}

/*
 * Holds lobby chunk keys in three groups: validation and residency are copied into unmodifiable
 * sets when the record is built, while background chunks come from a supplier evaluated on each
 * background() call. beforeAdmission returns a fresh mutable union of the first two.
 */
package net.dornerex.veiled.infrastructure.world.preparation;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

record LobbyChunkPlan(Set<Long> validation, Set<Long> residency, Supplier<Set<Long>> backgroundChunks)
{
    LobbyChunkPlan
    {
        validation = Set.copyOf(validation);
        residency = Set.copyOf(residency);
    }

    Set<Long> beforeAdmission()
    {
        HashSet<Long> required = new HashSet<>(validation);
        required.addAll(residency);
        return required;
    }

    // Chunks already covered before admission are left out of the background set
    Set<Long> background()
    {
        HashSet<Long> remaining = new HashSet<>(backgroundChunks.get());
        remaining.removeAll(validation);
        remaining.removeAll(residency);
        return remaining;
    }
}

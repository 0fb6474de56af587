/*
 * Immutable set of at most eight non-null boundary volumes with unique IDs. They are stored sorted
 * by ID, so snapshots built from the same volumes in different orders are equal.
 */
package net.dornerex.veiled.position.boundary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record BoundarySnapshot(List<BoundaryVolume> volumes) {
	public static final BoundarySnapshot EMPTY = new BoundarySnapshot(List.of());

	public BoundarySnapshot {
		Objects.requireNonNull(volumes);
		if (volumes.size() > BoundaryLimits.MAX_VOLUMES) throw new IllegalArgumentException("Too many boundary volumes");
		var ids = new HashSet<String>();
		for (var volume : volumes) {
			Objects.requireNonNull(volume);
			if (!ids.add(volume.id())) throw new IllegalArgumentException("Duplicate boundary ID");
		}
		// Sorts a copy so the caller's list is never reordered and may itself be immutable.
		var ordered = new ArrayList<>(volumes);
		ordered.sort(Comparator.comparing(BoundaryVolume::id));
		volumes = List.copyOf(ordered);
	}
}

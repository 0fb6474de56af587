package net.dornerex.veiled.client.boundary;

import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.dornerex.veiled.spatial.BoundaryUpdate;

/// One accepted update together with its compiled movement plan.
public record InstalledBoundary(BoundaryUpdate update, CompiledMovementPlan plan) {
}

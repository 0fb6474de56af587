/*
 * Collects candidate standing heights by visiting every non-air block of the captured sections in
 * sorted order and taking the top of each of its support shapes. Each top inside the vertical band
 * is spread over the half-block sample columns its footprint reaches, widened by 0.3, and recorded
 * only where the play boundary accepts the sample. The graph compiler turns the resulting column
 * index into standing nodes.
 */
package net.dornerex.veiled.infrastructure.navigation.compilation;

import java.util.concurrent.CancellationException;

import net.dornerex.veiled.infrastructure.navigation.geometry.NavigationBoundaryClearance;
import net.dornerex.veiled.infrastructure.navigation.graph.NavigationColumnIndex;
import net.dornerex.veiled.position.boundary.CompiledMovementPlan;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

public final class NavigationSurfaceScanner {
	private NavigationSurfaceScanner() {
	}

	static NavigationColumnIndex scan(
		final CapturedMapGeometry geometry,
		final NavigationCollisionSnapshot collision,
		final CompiledMovementPlan boundary
	) {
		final var result = new NavigationColumnIndex();
		final var playArea = geometry.definition().playArea();
		final var playableBounds = playArea.bounds();
		for (final var key : geometry.sections().keySet().stream().sorted().toList()) {
			if (Thread.currentThread().isInterrupted()) throw new CancellationException();
			final var section = SectionPos.of(key);
			geometry.sections().get(key).forEachState((x, y, z, state) -> {
				if (state.isAir()) return;
				final var support = new BlockPos(
					section.minBlockX() + x,
					section.minBlockY() + y,
					section.minBlockZ() + z
				);
				// A coarse check that rejects blocks lying a block or two outside the play bounds
				// before their shapes are fetched.
				if (support.getX() + 2 < playableBounds.minX()
					|| support.getX() - 1 > playableBounds.maxX()
					|| support.getZ() + 2 < playableBounds.minZ()
					|| support.getZ() - 1 > playableBounds.maxZ())
					return;
				for (final var shape : collision.supportShapes(support)) {
					// Tops below the floor band, or less than 1.81 under the geometry's top, are
					// skipped.
					if (shape.maxY < geometry.getMinY() + 0.01
						|| shape.maxY > geometry.getMinY() + geometry.getHeight() - 1.81)
						continue;
					// Half-block sample columns within 0.3 of the support shape.
					for (var eighth = (int)
						Math.ceil((shape.minX - 0.3) * 2d);
						eighth <= (int) Math.floor((shape.maxX + 0.3) * 2d);
						++eighth) {
						for (var septum = (int)
							Math.ceil((shape.minZ - 0.3) * 2d);
							septum <= (int) Math.floor((shape.maxZ + 0.3) * 2d);
							++septum) {
							if (!boundary.contains(NavigationBoundaryClearance.body(
								eighth / 2d,
								septum / 2d
							)))
								continue;
							// Indices count half-block steps: a shape spanning x from 5 to 6 gives
							// ceil(9.4) = 10 to floor(12.6) = 12, so samples fall at 5.0, 5.5 and
							// 6.0.
							result.add(eighth / 2d, septum / 2d, shape.maxY);
						}
					}
				}
			});
		}
		return result;
	}
}

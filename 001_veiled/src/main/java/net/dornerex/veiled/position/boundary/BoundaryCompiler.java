/*
 * Turns boundary volumes into compiled volumes under one geometry contract, building each play
 * area's contour, planes and forbidden cells through BoundaryShape. Single volumes and whole
 * movement plans share one small shape cache. A plan additionally enforces the volume count,
 * unique IDs and combined plane and cell budgets before handing the compiled list to
 * CompiledMovementPlan.
 */
package net.dornerex.veiled.position.boundary;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import net.dornerex.veiled.map.model.geometry.CircularPlayArea;
import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.PolygonArea;
import net.dornerex.veiled.map.model.geometry.RectangleArea;

public final class BoundaryCompiler {
	private static final int CACHE_SIZE = 32;
	private final BoundaryGeometryContract contract;
	/**
	 * Access-ordered map, so the first entry is always the least recently used shape; entries are
	 * keyed by PlayArea equality.
	 */
	private final LinkedHashMap<PlayArea, BoundaryShape> cache = new LinkedHashMap<>(CACHE_SIZE, 0.75F, true);

	public BoundaryCompiler() {this(BoundaryGeometryContract.V1);}

	public BoundaryCompiler(BoundaryGeometryContract contract) {this.contract = Objects.requireNonNull(contract);}

	public CompiledBoundaryVolume compile(BoundaryVolume volume) {return new CompiledBoundaryVolume(volume, contract, shape(volume.geometry()));}

	public CompiledMovementPlan compile(List<BoundaryVolume> volumes) {
		var sources = List.copyOf(volumes);
		if (sources.size() > BoundaryLimits.MAX_VOLUMES) throw new IllegalArgumentException("Too many boundary volumes");
		var ids = new HashSet<String>();
		var compiled = new ArrayList<CompiledBoundaryVolume>(sources.size());
		int planes = 0;
		int cells = 0;
		for (var volume : sources) {
			if (!ids.add(volume.id())) throw new IllegalArgumentException("Duplicate boundary identity");
			var shape = shape(volume.geometry());
			planes += shape.planes().size();
			cells += shape.cells();
			// Budgets are cumulative and checked after each volume, so the plan fails at the first
			// volume that pushes the running total past a limit. One polygon may use the whole
			// cell budget alone.
			if (planes > BoundaryLimits.MAX_PLAN_PLANES || cells > contract.maxPolygonOutsideCells()) throw new IllegalArgumentException("Movement plan exceeds geometry budget");
			compiled.add(new CompiledBoundaryVolume(volume, contract, shape));
		}
		return new CompiledMovementPlan(contract, compiled);
	}

	/**
	 * Synchronized because an access-ordered LinkedHashMap reorders itself even on lookups, so
	 * concurrent callers need exclusive access.
	 */
	private synchronized BoundaryShape shape(PlayArea geometry) {
		// If a shape builder throws, computeIfAbsent stores nothing, so a bad area is rebuilt (and
		// fails again) on every call.
		var shape = cache.computeIfAbsent(geometry, source -> switch (source) {
			case CircularPlayArea circle -> BoundaryShape.circle(circle, contract);
			case RectangleArea rectangle -> BoundaryShape.rectangle(rectangle, contract.contactSkin());
			case PolygonArea polygon -> BoundaryShape.polygon(polygon, contract);
		});
		// Evicts the least recently used shape when a 33rd entry arrives, keeping the cache at 32.
		if (cache.size() > CACHE_SIZE) cache.pollFirstEntry();
		return shape;
	}
}

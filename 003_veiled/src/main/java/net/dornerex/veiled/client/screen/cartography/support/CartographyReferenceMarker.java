/*
 * Turns a MapEditorView into a flat, unmodifiable list of markers, one per region that is present.
 * Each marker takes the region's world X and Z as its map position, along with its radius and a
 * translated label. The order is fixed: day spawn, then house and seat for each slot, then
 * execution positions, then the meeting area.
 */
package net.dornerex.veiled.client.screen.cartography.support;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.map.authoring.target.EditorTarget;
import net.dornerex.veiled.map.authoring.target.EditorTargetKind;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.network.view.cartography.MapEditorRegionView;
import net.dornerex.veiled.network.view.cartography.MapEditorSlotView;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.minecraft.network.chat.Component;

/** Reference marker derived from a MapEditorView. */
public record CartographyReferenceMarker(EditorTarget target, MapPoint position, String label, Kind kind, double radius) {
	public enum Kind { DAY_SPAWN, HOUSE, MEETING_SEAT, EXECUTION, MEETING_AREA }

	public static List<CartographyReferenceMarker> from(final MapEditorView view) {
		final List<CartographyReferenceMarker> markers = new ArrayList<>();
		add(markers, EditorTarget.daySpawn(), view.daySpawn(), "screen.veiled.map_editor.day_spawn", Kind.DAY_SPAWN);
		for (final MapEditorSlotView slot : view.slots()) {
			// Labels number slots from 1, so slot index 0 reads as house 1 and seat 1; executions
			// are numbered the same way.
			add(markers, new EditorTarget(EditorTargetKind.HOUSE, slot.index()), slot.house(), "screen.veiled.map_editor.house", Kind.HOUSE, slot.index() + 1);
			add(markers, new EditorTarget(EditorTargetKind.SEAT, slot.index()), slot.seat(), "screen.veiled.map_editor.seat", Kind.MEETING_SEAT, slot.index() + 1);
		}
		for (int i = 0; i < view.executionPositions().size(); i++)
			add(markers, new EditorTarget(EditorTargetKind.EXECUTION, i), view.executionPositions().get(i), "screen.veiled.map_editor.execution", Kind.EXECUTION, i + 1);
		add(markers, EditorTarget.meetingArea(), view.meetingArea(), "screen.veiled.map_editor.meeting_area", Kind.MEETING_AREA);
		return List.copyOf(markers);
	}

	private static void add(final List<CartographyReferenceMarker> markers, final EditorTarget target, final MapEditorRegionView region,
			final String label, final Kind kind, final Object... args) {
		if (region != null)
			markers.add(new CartographyReferenceMarker(target, new MapPoint(region.x(), region.z()),
					Component.translatable(label, args).getString(), kind, region.radius()));
	}
}

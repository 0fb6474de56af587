package net.dornerex.veiled.client.screen.cartography.support;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.screen.cartography.render.MapCanvasTransform;
import net.dornerex.veiled.map.cartography.model.MapPoint;
import net.dornerex.veiled.map.cartography.model.MapProjection;
import net.dornerex.veiled.map.cartography.model.WorldXZ;

/**
 * Vertex handles of a region footprint (world X/Z points) on the canvas. A press near a vertex
 * picks it and starts dragging it; a press near an edge picks that edge. A picked vertex can be
 * removed while more than three remain, and a picked edge can be split at its middle.
 */
public final class MapRegionHandles {
    /** Screen pixels within which a vertex or edge counts as hit. */
    private static final double RADIUS = 6.0;

    private List<MapPoint> footprint = List.of();
    private int vertex = -1;
    private int edge = -1;
    private boolean dragging;

    /** Vertices win over edges; a miss clears the pick and returns false. */
    public boolean begin(List<MapPoint> footprint, MapProjection projection, MapCanvasTransform transform, double x, double y) {
        clear();
        List<MapPoint> screen = footprint.stream()
                .map(point -> transform.toScreen(projection.project(point.x(), point.y()))).toList();
        for (int index = 0; index < screen.size(); index++) {
            if (Math.hypot(screen.get(index).x() - x, screen.get(index).y() - y) <= RADIUS) {
                this.footprint = List.copyOf(footprint);
                vertex = index;
                dragging = true;
                return true;
            }
        }
        // Edges run from each vertex to the next and close back to the first.
        for (int index = 0; screen.size() > 1 && index < screen.size(); index++) {
            if (distanceToSegment(screen.get(index), screen.get((index + 1) % screen.size()), x, y) <= RADIUS) {
                this.footprint = List.copyOf(footprint);
                edge = index;
                return true;
            }
        }
        return false;
    }

    /** Moves the dragged vertex to the block corner under the cursor; null while not dragging. */
    public List<MapPoint> drag(MapProjection projection, MapCanvasTransform transform, double x, double y) {
        if (!dragging) return null;
        WorldXZ world = projection.unproject(transform.toCanvas(x, y));
        ArrayList<MapPoint> moved = new ArrayList<>(footprint);
        moved.set(vertex, new MapPoint(Math.floor(world.x()), Math.floor(world.z())));
        footprint = List.copyOf(moved);
        return footprint;
    }

    public boolean dragging() {
        return dragging;
    }

    /** Ends the drag but keeps the vertex picked, so it can still be removed. */
    public void stopDragging() {
        dragging = false;
    }

    public void finish() {
        dragging = false;
    }

    public void clear() {
        footprint = List.of();
        vertex = -1;
        edge = -1;
        dragging = false;
    }

    public boolean canSplit() {
        return edge >= 0;
    }

    /** The footprint with the picked edge's middle inserted after its first vertex. */
    public List<MapPoint> split() {
        MapPoint from = footprint.get(edge);
        MapPoint to = footprint.get((edge + 1) % footprint.size());
        ArrayList<MapPoint> result = new ArrayList<>(footprint);
        result.add(edge + 1, new MapPoint((from.x() + to.x()) / 2, (from.y() + to.y()) / 2));
        return List.copyOf(result);
    }

    /** A polygon keeps at least three vertices. */
    public boolean canRemove() {
        return vertex >= 0 && footprint.size() > 3;
    }

    public List<MapPoint> remove() {
        ArrayList<MapPoint> result = new ArrayList<>(footprint);
        result.remove(vertex);
        return List.copyOf(result);
    }

    private static double distanceToSegment(MapPoint a, MapPoint b, double x, double y) {
        double dx = b.x() - a.x(), dy = b.y() - a.y();
        double length = dx * dx + dy * dy;
        double t = length == 0 ? 0 : Math.clamp(((x - a.x()) * dx + (y - a.y()) * dy) / length, 0.0, 1.0);
        return Math.hypot(a.x() + t * dx - x, a.y() + t * dy - y);
    }
}

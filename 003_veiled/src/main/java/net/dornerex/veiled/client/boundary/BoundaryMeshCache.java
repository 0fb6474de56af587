/*
 * Caches vertex data for boundary walls. The contour is rebuilt only when the plan object or the
 * texture scale changes. The quad mesh is rebuilt only when the wanted vertical window moves. The
 * window is snapped to multiples of WINDOW_STEP around the body plus the fade distance and clamped
 * to the contour's bounds, so small vertical movement reuses the same mesh. Vertices are stored
 * relative to a floored origin.
 */
package net.dornerex.veiled.client.boundary;

import java.util.List;

import net.dornerex.veiled.position.boundary.CompiledMovementPlan;

final class BoundaryMeshCache {
    private static final double WINDOW_STEP = 8.0;
    /**
     * Each vertex holds x, y, z, u, v, far distance and height fade, in that order.
     */
    static final int FLOATS_PER_VERTEX = 7;
    static final int FLOATS_PER_QUAD = FLOATS_PER_VERTEX * 4;

    private CompiledMovementPlan plan;
    private double scale;
    private BoundaryContour contour;
    private double low;
    private double high;
    private Mesh mesh;

    Mesh mesh(
            CompiledMovementPlan movementPlan,
            double worldUnitsPerRepeat,
            double bodyMinY,
            double bodyMaxY,
            double verticalFadeDistance
    ) {
        // The plan is compared by reference, so an equal but new plan object still rebuilds the
        // contour. Clearing mesh forces a rebuild below.
        if (movementPlan != plan || worldUnitsPerRepeat != scale) {
            contour = BoundaryContour.of(movementPlan, worldUnitsPerRepeat);
            plan = movementPlan;
            scale = worldUnitsPerRepeat;
            mesh = null;
        }

        // Example: bodyMinY 65 with fade 3 gives 62 / 8 = 7.75, floored to 7, so the low edge is
        // 56. bodyMaxY 66.8 gives 69.8 / 8, ceiled to 9, so the high edge is 72. Both edges are
        // then clamped to the contour's band.
        double wantedLow = Math.max(
                contour.minY(),
                Math.floor((bodyMinY - verticalFadeDistance) / WINDOW_STEP) * WINDOW_STEP
        );
        double wantedHigh = Math.min(
                contour.maxY(),
                Math.ceil((bodyMaxY + verticalFadeDistance) / WINDOW_STEP) * WINDOW_STEP
        );
        // An empty window (the band lies outside the body's reach) or a contour with no walls
        // returns null, and the cached mesh is left untouched.
        if (wantedLow < wantedHigh && !contour.walls().isEmpty()) {
            if (mesh == null || wantedLow != low || wantedHigh != high) {
                mesh = build(wantedLow, wantedHigh);
                low = wantedLow;
                high = wantedHigh;
            }
            return mesh;
        }
        return null;
    }

    private Mesh build(double wantedLow, double wantedHigh) {
        List<BoundaryContour.Wall> walls = contour.walls();
        // The floored first wall start serves as the origin, keeping float coordinates small. The
        // Mesh carries the origin so the renderer can translate back.
        double originX = Math.floor(walls.getFirst().ax());
        double originZ = Math.floor(walls.getFirst().az());
        float top = (float) (wantedHigh - wantedLow);
        // v is anchored at world y 0, not at the window bottom, so the texture does not slide when
        // the window moves. For example, scale 16 and low 56 give v = 3.5.
        float vLow = BoundaryContour.verticalUv(wantedLow, 0.0, scale);
        float vHigh = BoundaryContour.verticalUv(wantedHigh, 0.0, scale);
        float[] vertices = new float[walls.size() * FLOATS_PER_QUAD];
        int index = 0;
        for (BoundaryContour.Wall wall : walls) {
            float ax = (float) (wall.ax() - originX);
            float az = (float) (wall.az() - originZ);
            float bx = (float) (wall.bx() - originX);
            float bz = (float) (wall.bz() - originZ);
            float far = wall.farDistance();
            float fade = wall.heightFade();
            // Corners run bottom-a, bottom-b, top-b, top-a. Heights are relative to wantedLow,
            // which becomes originY.
            float[] quad = {
                    ax, 0.0f, az, wall.u0(), vLow, far, fade,
                    bx, 0.0f, bz, wall.u1(), vLow, far, fade,
                    bx, top, bz, wall.u1(), vHigh, far, fade,
                    ax, top, az, wall.u0(), vHigh, far, fade
            };
            for (float value : quad) {
                vertices[index++] = value;
            }
        }
        return new Mesh(originX, wantedLow, originZ, vertices);
    }

    record Mesh(double originX, double originY, double originZ, float[] vertices) {
        /**
         * Derives the quad count from the array length, since each wall produced exactly one quad.
         */
        int quads() {
            return vertices.length / FLOATS_PER_QUAD;
        }
    }
}

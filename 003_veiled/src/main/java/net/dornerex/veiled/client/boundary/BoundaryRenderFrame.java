/*
 * Holds what the renderer needs for one frame, captured at extraction: the context, connection and
 * revision identifiers, the mesh, mesh-relative offsets and body bounds, viewport, view mode,
 * capture purpose, settings and the wrapped animation time.
 */
package net.dornerex.veiled.client.boundary;

import net.dornerex.veiled.client.photography.CapturePurpose;
import net.dornerex.veiled.config.model.BoundaryPresentationSettings;
import net.dornerex.veiled.spatial.SpatialContextId;

/// Immutable boundary inputs and presentation policy for one render frame.
public record BoundaryRenderFrame(
        SpatialContextId contextId,
        long connectionEpoch,
        long boundaryRevision,
        BoundaryMeshCache.Mesh mesh,
        float offsetX,
        float offsetY,
        float offsetZ,
        float bodyMinX,
        float bodyMinY,
        float bodyMinZ,
        float bodyMaxX,
        float bodyMaxY,
        float bodyMaxZ,
        int viewportWidth,
        int viewportHeight,
        boolean firstPerson,
        CapturePurpose purpose,
        BoundaryPresentationSettings presentation,
        float animationSeconds) {
    /**
     * False for captures whose purpose omits guidance; prepare then leaves no frame prepared, so
     * neither pass draws.
     */
    public boolean drawBoundary() {
        return !purpose.omitsGuidance();
    }
}

/*
 * Holds one camera's zoom and exposure-request state on the client for a given match and camera
 * id. The focal length stays clamped to the configured range. Exposures follow a reserve, grant,
 * finish cycle: reserveExposure marks a request in flight, exposureGranted stores the id it was
 * given, exposureFinished clears it, and requestFailed abandons either stage. Only one exposure
 * may be pending at a time.
 */
package net.dornerex.veiled.client.item;

import java.util.UUID;

public final class CameraController {
    private final UUID matchId;
    private final UUID cameraId;
    private final double minimumFocalLengthMm;
    private final double maximumFocalLengthMm;
    private double focalLengthMm;
    private UUID pendingExposureId;
    private boolean awaitingExposureId;

    /**
     * Starts at the shortest focal length.
     */
    public CameraController(UUID matchId, UUID cameraId, double minimumFocalLengthMm, double maximumFocalLengthMm) {
        this(matchId, cameraId, minimumFocalLengthMm, maximumFocalLengthMm, minimumFocalLengthMm);
    }

    public CameraController(
            UUID matchId,
            UUID cameraId,
            double minimumFocalLengthMm,
            double maximumFocalLengthMm,
            double initialFocalLengthMm
    ) {
        // Only the bounds are validated here; setFocalLength checks and clamps the initial value.
        if (matchId == null
                || cameraId == null
                || !Double.isFinite(minimumFocalLengthMm)
                || !Double.isFinite(maximumFocalLengthMm)
                || minimumFocalLengthMm <= 0.0D
                || maximumFocalLengthMm < minimumFocalLengthMm) {
            throw new IllegalArgumentException("Invalid camera controller configuration");
        }

        this.matchId = matchId;
        this.cameraId = cameraId;
        this.minimumFocalLengthMm = minimumFocalLengthMm;
        this.maximumFocalLengthMm = maximumFocalLengthMm;
        setFocalLength(initialFocalLengthMm);
    }

    /**
     * Steps are added directly in millimetres, so with a 24–70 range, 5 steps from 68 mm stop at
     * 70.
     */
    public void scroll(double steps) {
        setFocalLength(focalLengthMm + steps);
    }

    public void setFocalLength(double requestedMillimeters) {
        if (!Double.isFinite(requestedMillimeters)) {
            throw new IllegalArgumentException("Invalid focal length");
        }
        // Out-of-range requests are clamped rather than rejected.
        focalLengthMm = Math.clamp(requestedMillimeters, minimumFocalLengthMm, maximumFocalLengthMm);
    }

    public void reserveExposure() {
        // Throws both while awaiting a grant and while a granted exposure is unfinished.
        if (exposurePending()) {
            throw new IllegalStateException("Exposure is already pending");
        }
        awaitingExposureId = true;
    }

    public void exposureGranted(UUID requestId) {
        // A grant without a prior reserve, or with a null id, is a state error.
        if (!awaitingExposureId || requestId == null) {
            throw new IllegalStateException("No exposure request is pending");
        }
        awaitingExposureId = false;
        pendingExposureId = requestId;
    }

    public void exposureFinished(UUID requestId) {
        // Ids that do not match the pending exposure, including null or stale ones, are ignored.
        if (pendingExposureId != null && pendingExposureId.equals(requestId)) {
            pendingExposureId = null;
        }
    }

    /**
     * Clears both stages, so a new reserve is allowed afterwards.
     */
    public void requestFailed() {
        awaitingExposureId = false;
        pendingExposureId = null;
    }

    public UUID matchId() {
        return matchId;
    }

    public UUID cameraId() {
        return cameraId;
    }

    public double focalLengthMm() {
        return focalLengthMm;
    }

    public boolean exposurePending() {
        return awaitingExposureId || pendingExposureId != null;
    }

    public UUID pendingExposureId() {
        return pendingExposureId;
    }

    public boolean awaitingExposureId() {
        return awaitingExposureId;
    }
}

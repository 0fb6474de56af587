/*
 * Describes one captured photograph: its match, photographer, capture tick, film type, camera and
 * lens, focal length, stored image content hash, developed flag, and where and toward what it was
 * taken.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.UUID;

public record PhotoRecord(
        UUID photoId,
        UUID matchId,
        UUID photographer,
        long captureTick,
        FilmState.Type filmType,
        UUID cameraId,
        UUID lensId,
        double focalLengthMm,
        String contentHash,
        boolean developed,
        String dimension,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String phase,
        UUID targetEntityId) {

    /**
     * Shorter form for callers without capture details: dimension and phase become empty strings,
     * coordinates and angles become zero, and the target entity is null.
     */
    public PhotoRecord(
            UUID photoId,
            UUID matchId,
            UUID photographer,
            long captureTick,
            FilmState.Type filmType,
            UUID cameraId,
            UUID lensId,
            double focalLengthMm,
            String contentHash,
            boolean developed) {
        this(photoId, matchId, photographer, captureTick, filmType, cameraId, lensId,
                focalLengthMm, contentHash, developed, "", 0, 0, 0, 0, 0, "", null);
    }
}

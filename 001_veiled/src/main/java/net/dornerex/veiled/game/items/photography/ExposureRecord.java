/*
 * An immutable snapshot of one exposure's ids and status; every transition replaces the whole
 * record. storedImageHash is set once the image is persisted. The seven-argument constructor
 * leaves it null.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.UUID;

public record ExposureRecord(
        UUID exposureId,
        UUID photographer,
        UUID cameraId,
        UUID filmId,
        UUID photoId,
        UUID cassetteId,
        ExposureStatus status,
        String storedImageHash) {

    public ExposureRecord(
            UUID exposureId,
            UUID photographer,
            UUID cameraId,
            UUID filmId,
            UUID photoId,
            UUID cassetteId,
            ExposureStatus status) {
        this(
                exposureId,
                photographer,
                cameraId,
                filmId,
                photoId,
                cassetteId,
                status,
                null);
    }

}

/*
 * Upload reservation for one exposure: photo id, token, film type, and the camera and film
 * revisions seen when prepared.
 */
package net.dornerex.veiled.game.items.photography;

public record PreparedExposure(
        java.util.UUID matchId,
        java.util.UUID photographer,
        java.util.UUID exposureId,
        java.util.UUID photoId,
        java.util.UUID token,
        FilmState.Type filmType,
        long cameraRevision,
        long filmRevision) {}

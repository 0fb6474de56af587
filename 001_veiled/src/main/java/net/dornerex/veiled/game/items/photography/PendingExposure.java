/*
 * Records one requested shot: its player, camera, film, lens, focal length, flash use and request
 * tick.
 */
package net.dornerex.veiled.game.items.photography;

import java.util.UUID;

public record PendingExposure(
        UUID exposureId,
        UUID playerId,
        UUID cameraId,
        UUID filmId,
        UUID lensId,
        double focalLengthMm,
        boolean flash,
        long requestTick) {}

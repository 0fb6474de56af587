/*
 * Turns captured cassettes into developed photographs once a night has started at or after their
 * capture tick. prepareCapturedPhoto gives the capture commit a companion that records the photo
 * and links it to its cassette. onNightStarted raises the cutoff tick, and
 * developEligiblePhotographs then develops each linked cassette captured at or before it by
 * changing the item kind and marking the record developed inside one item transaction. Any failure
 * other than a commit failure is queued for retryPendingDevelopments, and each distinct reason is
 * logged once. Changed item ids stay listed until a caller acknowledges them, and developedPhoto
 * only serves developed photographs the player controls.
 */
package net.dornerex.veiled.game.items.photography;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.item.transaction.PreparedItemCompanion;

final class PhotographDevelopmentService {
    private final ItemService items;
    private final PhotographRepository store;
    /**
     * Photo records by photo id; a record is replaced, never changed in place, so validateCurrent
     * can detect a concurrent change by reference comparison.
     */
    private final Map<UUID, PhotoRecord> photos = new HashMap<>();
    /**
     * Cassette item id to photo id; the item keeps its id when development turns it into a
     * photograph, so the link stays valid afterwards.
     */
    private final Map<UUID, UUID> cassettePhotos = new HashMap<>();
    /**
     * Long.MIN_VALUE means no night has started yet, and no cassette is developed until one has.
     */
    private long lastDevelopmentCutoffTick = Long.MIN_VALUE;
    private final Set<UUID> changedPhotographItems = new HashSet<>();
    private final Set<UUID> pendingDevelopmentRetries = new HashSet<>();
    /**
     * Tick of the last failed attempt per cassette, used by retryPendingDevelopments to space out
     * retries.
     */
    private final Map<UUID, Long> developmentRetryAttemptedAt = new HashMap<>();
    /**
     * Last reason recorded per cassette; a repeated identical reason is not logged again.
     */
    private final Map<UUID, String> developmentFailureReasons = new HashMap<>();

    PhotographDevelopmentService(ItemService items, PhotographRepository store) {
        this.items = items;
        this.store = store;
    }

    public void onNightStarted(long tick) {
        // Math.max keeps the cutoff from moving backwards if an earlier night tick is reported
        // later.
        lastDevelopmentCutoffTick = Math.max(lastDevelopmentCutoffTick, tick);
        developEligiblePhotographs(tick);
    }

    public void developEligiblePhotographs(long tick) {
        if (lastDevelopmentCutoffTick == Long.MIN_VALUE) return;
        for (UUID cassetteId : List.copyOf(cassettePhotos.keySet())) {
            var photoId = cassettePhotos.get(cassetteId);
            var photo = photos.get(photoId);
            // A cassette linked to an unknown photo is only reported and stays linked, so it is
            // checked again on the next pass.
            if (photo == null) {
                reportMissingPhotograph(cassetteId, photoId);
                continue;
            }
            // Example: with a cutoff of 1000, a photo captured at tick 1000 is developed now, and
            // one captured at 1001 waits for the next night.
            if (photo.captureTick() <= lastDevelopmentCutoffTick) tryDevelop(cassetteId, photo, tick);
        }
    }

    /** Develops one cassette when it is already eligible, without changing the match cutoff. */
    void developIfEligible(UUID cassetteId, long tick) {
        var photoId = cassettePhotos.get(cassetteId);
        var photo = photos.get(photoId);
        // A missing photo is skipped here without logging, and before the first night nothing
        // passes the Long.MIN_VALUE cutoff.
        if (photo != null && photo.captureTick() <= lastDevelopmentCutoffTick)
            tryDevelop(cassetteId, photo, tick);
    }

    private void tryDevelop(UUID cassetteId, PhotoRecord photo, long tick) {
        try {
            developCassette(cassetteId, photo, tick);
        } catch (ItemCommitFailureException fatal) {
            // Commit failures go to the caller and are never queued for retry.
            throw fatal;
        } catch (RuntimeException failure) {
            pendingDevelopmentRetries.add(cassetteId);
            developmentRetryAttemptedAt.put(cassetteId, tick);
            var reason = failure.getClass().getName() + ": " + failure.getMessage();
            // Map.put returns the previous reason, so the error is logged only when this reason
            // differs from the last one stored for the cassette.
            if (!reason.equals(developmentFailureReasons.put(cassetteId, reason)))
                System.getLogger(PhotographyService.class.getName())
                        .log(System.Logger.Level.ERROR, "Could not develop cassette " + cassetteId
                                + " for photograph " + photo.photoId(), failure);
        }
    }

    private void developCassette(UUID cassetteId, PhotoRecord photo, long tick) {
        var cassette = items.require(cassetteId);
        if (cassette.kind() != ItemKind.CASSETTE && cassette.kind() != ItemKind.PHOTOGRAPH)
            throw new IllegalStateException("Undeveloped photograph has invalid item kind "
                    + cassette.kind() + " for cassette " + cassetteId + " and photo " + photo.photoId());
        // A CASSETTE still needs its kind changed; a PHOTOGRAPH item needs work only if its record
        // is not yet marked developed.
        var changeKind = cassette.kind() == ItemKind.CASSETTE;
        var updateRecord = !photo.developed();
        // Both steps are already done, for example on a retry after an earlier success, so only
        // the retry state is cleared.
        if (!changeKind && !updateRecord) {
            completeDevelopmentRetry(cassetteId);
            return;
        }
        var developed = new PhotoRecord(photo.photoId(), photo.matchId(), photo.photographer(),
                photo.captureTick(), photo.filmType(), photo.cameraId(), photo.lensId(),
                photo.focalLengthMm(), photo.contentHash(), true,
                photo.dimension(), photo.x(), photo.y(), photo.z(), photo.yaw(), photo.pitch(),
                photo.phase(), photo.targetEntityId());
        var transaction = items.beginTransaction();
        if (changeKind) transaction.changeKind(cassetteId, ItemKind.PHOTOGRAPH);
        // The companion ties the record update to the item commit: validateCurrent throws if the
        // record was replaced or the cassette was relinked since it was read here, and
        // applyPrepared stores the developed copy only when the old record was undeveloped.
        items.commit(transaction, tick, new PreparedItemCompanion() {
            @Override
            public void validateCurrent() {
                if (photos.get(photo.photoId()) != photo
                        || !photo.photoId().equals(cassettePhotos.get(cassetteId)))
                    throw new IllegalStateException("Photograph changed before development");
            }

            @Override
            public void applyPrepared() {
                if (updateRecord) photos.put(photo.photoId(), developed);
            }
        });
        // Reached only if commit returns normally; the item is listed even when only the record
        // changed.
        changedPhotographItems.add(cassetteId);
        completeDevelopmentRetry(cassetteId);
    }

    private void completeDevelopmentRetry(UUID cassetteId) {
        pendingDevelopmentRetries.remove(cassetteId);
        developmentRetryAttemptedAt.remove(cassetteId);
        developmentFailureReasons.remove(cassetteId);
    }

    private void reportMissingPhotograph(UUID cassetteId, UUID photoId) {
        var reason = "missing photograph " + photoId;
        if (!reason.equals(developmentFailureReasons.put(cassetteId, reason)))
            System.getLogger(PhotographyService.class.getName())
                    .log(System.Logger.Level.ERROR, "Cassette {0} refers to missing photograph {1}", cassetteId, photoId);
    }

    /** Retries failed developments, at most once every 20 ticks per cassette. */
    void retryPendingDevelopments(long tick) {
        for (var cassetteId : List.copyOf(pendingDevelopmentRetries)) {
            // A cassette with no recorded attempt counts as due now. Example: after a failure at
            // tick 100, ticks 101 to 119 are skipped and tick 120 retries.
            if (tick - developmentRetryAttemptedAt.getOrDefault(cassetteId, tick - 20) < 20) continue;
            var photoId = cassettePhotos.get(cassetteId);
            var photo = photos.get(photoId);
            if (photo == null) {
                // With no photo left there is nothing to develop, so the cassette leaves the queue
                // without another attempt.
                pendingDevelopmentRetries.remove(cassetteId);
                continue;
            }
            tryDevelop(cassetteId, photo, tick);
        }
    }

    /**
     * Returns a copy, so callers can acknowledge entries while they iterate over the result.
     */
    public Set<UUID> changedPhotographItems() { return Set.copyOf(changedPhotographItems); }

    public void acknowledgeChangedPhotographItems(Set<UUID> itemIds) {
        // Only the given ids are removed; ids added after the caller's snapshot stay listed.
        changedPhotographItems.removeAll(itemIds);
    }

    public byte[] readDevelopedPhoto(UUID player, UUID photographItemId) throws IOException {
        var photo = developedPhoto(player, photographItemId);
        var photoId = photo.photoId();
        return store.read(photoId);
    }

    public PhotoRecord developedPhoto(UUID player, UUID photographItemId) {
        var item = items.require(photographItemId);
        // Requires a PHOTOGRAPH item the player controls, so an undeveloped cassette is rejected
        // here.
        if (item.kind() != ItemKind.PHOTOGRAPH || !items.controls(player, photographItemId))
            throw new IllegalArgumentException("Photograph is not controlled by this player");
        var photoId = cassettePhotos.get(photographItemId);
        var photo = photos.get(photoId);
        if (photo == null || !photo.developed())
            throw new IllegalStateException("Photograph is missing or undeveloped");
        return photo;
    }

    /**
     * validateCurrent rejects a photo id or cassette that is already registered, so one capture
     * cannot be recorded twice; applyPrepared fills both maps together.
     */
    PreparedItemCompanion prepareCapturedPhoto(PhotoRecord photo, UUID cassetteId) {
        return new PreparedItemCompanion() {
            @Override
            public void validateCurrent() {
                if (photos.containsKey(photo.photoId()) || cassettePhotos.containsKey(cassetteId))
                    throw new IllegalStateException("Exposure was already registered");
            }

            @Override
            public void applyPrepared() {
                photos.put(photo.photoId(), photo);
                cassettePhotos.put(cassetteId, photo.photoId());
            }
        };
    }

}

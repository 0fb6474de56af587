/*
 * Tracks each camera exposure in one match from reservation to a delivered cassette, moving its
 * record through RESERVED, IMAGE_STORED and then COMMITTED or CANCELLED. beginExposure checks the
 * held camera and its lens, film and flashbulb slots, and reserves photo and cassette ids up
 * front. The image reaches storage in one of two ways: finishExposure persists bytes directly, or
 * prepareUpload hands out a reservation that acceptStoredImage later checks against item
 * revisions. A private commitStoredExposure then consumes one film exposure and creates the
 * cassette in a single item transaction. Periodic calls to expireExposures retry stored commits
 * and cancel reservations that time out.
 */
package net.dornerex.veiled.game.items.photography;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.items.item.model.DeliveryTarget;
import net.dornerex.veiled.game.items.item.model.ItemCreation;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.model.ItemLocation;
import net.dornerex.veiled.game.items.item.model.ItemMutation;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.item.transaction.ItemCommitFailureException;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.items.item.transaction.PreparedItemCompanion;
import net.dornerex.veiled.game.session.state.MatchPhase;

/**
 * All state lives in plain hash maps keyed by exposure id, and several maps must change together
 * for each transition.
 */
final class ExposureCoordinator {

    /**
     * A reserved exposure times out once currentTick minus requestTick reaches this value: one
     * requested at tick 1000 is rejected from tick 1200 on. In the timed-out-only pass, the same
     * limit decides when stored images are recovered.
     */
    private static final long EXPOSURE_TIMEOUT_TICKS = 200;
    private final java.util.UUID matchId;
    private final ItemService items;
    private final PhotographRepository store;
    private final CameraEquipmentService equipment;
    private final PhotographDevelopmentService development;
    /**
     * Live exposures. An entry is dropped on cancel, expiry or commit, but kept while its image is
     * stored and waiting to commit.
     */
    private final Map<UUID, PendingExposure> exposures = new HashMap<>();
    /**
     * Maps a camera to its one active exposure, so that beginExposure can refuse a second exposure
     * on the same camera.
     */
    private final Map<UUID, UUID> pendingByCamera = new HashMap<>();
    /**
     * Exposure id to cassette id for committed exposures, so that a repeated finishExposure
     * returns the same cassette.
     */
    private final Map<UUID, UUID> completed = new HashMap<>();
    /**
     * Written in markCommitted and cleared with the other idempotency records.
     */
    private final Map<UUID, UUID> photoByExposure = new HashMap<>();
    private final Map<UUID, UUID> cassetteByExposure = new HashMap<>();
    /**
     * Keeps the status record even after the live entry is gone, so that late calls see COMMITTED
     * or CANCELLED instead of an unknown id.
     */
    private final Map<UUID, ExposureRecord> exposureRecords = new HashMap<>();
    /**
     * Optional per exposure. A commit without an entry uses CaptureMetadata.EMPTY.
     */
    private final Map<UUID, CaptureMetadata> captureMetadata = new HashMap<>();
    /**
     * Tick of the last failed background commit for each exposure, used to throttle retries.
     */
    private final Map<UUID, Long> recoveryAttemptedAt = new HashMap<>();
    /**
     * Completions produced by the recovery path, held until acknowledgeExposureCompletions removes
     * them.
     */
    private final Map<UUID, PhotographyService.ExposureCompletion> exposureCompletions = new HashMap<>();
    /**
     * Upload reservations handed out by prepareUpload, at most one per exposure.
     */
    private final Map<UUID, PreparedExposure> uploads = new HashMap<>();
    /**
     * Reservations whose image was accepted. Their camera and film revisions are checked again at
     * commit.
     */
    private final Map<UUID, PreparedExposure> storedReservations = new HashMap<>();
    /**
     * Photo ids whose stored image was abandoned at commit time, drained by takeDiscardedPhotos.
     */
    private final Set<UUID> discardedPhotos = new HashSet<>();

    ExposureCoordinator(
            java.util.UUID matchId,
            ItemService items,
            PhotographRepository store,
            CameraEquipmentService equipment,
            PhotographDevelopmentService development) {
        this.matchId = matchId;
        this.items = items;
        this.store = store;
        this.equipment = equipment;
        this.development = development;
    }

    /**
     * The checks run in a fixed order, and that order decides which rejection the player sees:
     * pending exposure, missing lens, missing film, exhausted film, then missing flashbulb. Slot 0
     * holds the lens, 1 the film and 2 the flashbulb. The raw slot lookups give the specific
     * NO_LENS and NO_FILM reasons before the typed require calls run.
     */
    public PendingExposure beginExposure(
            UUID player, UUID cameraId, double focalLengthMillimeters, boolean flash,
            MatchPhase phase, long currentTick) {
        // NaN and infinite focal lengths are rejected before any equipment check.
        if (!Double.isFinite(focalLengthMillimeters)) {
            throw new IllegalArgumentException("Invalid focal length");
        }
        equipment.requireCamera(cameraId);
        equipment.requireHeld(cameraId, player, ItemKind.CAMERA);
        if (pendingByCamera.containsKey(cameraId)) {
            throw new CameraRejectedException(CameraRejectionReason.EXPOSURE_PENDING);
        }
        if (items.containers().itemAt(items, cameraId, 0) == null) {
            throw new CameraRejectedException(CameraRejectionReason.NO_LENS);
        }
        if (items.containers().itemAt(items, cameraId, 1) == null) {
            throw new CameraRejectedException(CameraRejectionReason.NO_FILM);
        }
        var lensId = equipment.requireAttachment(cameraId, 0, ItemKind.LENS);
        // The film kind depends on the film type, so no kind is passed here and the containment
        // check at 79 uses the type read from the film.
        var filmId = equipment.requireAttachment(cameraId, 1, null);
        // May be null. A flashbulb is required only when flash is requested.
        var flashbulbId = items.containers().itemAt(items, cameraId, 2);
        var lens = equipment.requireLens(lensId);
        var film = equipment.requireFilm(filmId);
        equipment.requireContained(cameraId, filmId, 1, film.type() == FilmState.Type.BLACK_AND_WHITE ? ItemKind.FILM_BW : ItemKind.FILM_COLOR);
        if (film.remainingExposures() == 0) {
            throw new CameraRejectedException(CameraRejectionReason.FILM_EXHAUSTED);
        }
        if (flash && flashbulbId == null) {
            throw new CameraRejectedException(CameraRejectionReason.NO_FLASH);
        }
        if (flash) {
            equipment.requireContained(cameraId, flashbulbId, 2, ItemKind.FLASHBULB);
        }
        // The focal length is clamped to the lens and written to the camera before the reservation
        // exists, so it stays set even if the exposure is later cancelled.
        var focal = lens.clamp(focalLengthMillimeters);
        equipment.setFocalLength(cameraId, focal);
        var exposure = new PendingExposure(
                UUID.randomUUID(), player, cameraId, filmId, lensId, focal, flash, currentTick);
        exposures.put(exposure.exposureId(), exposure);
        pendingByCamera.put(cameraId, exposure.exposureId());
        // Photo and cassette ids are fixed now, so every later retry or recovery of this exposure
        // reuses the same ids.
        exposureRecords.put(
                exposure.exposureId(),
                new ExposureRecord(
                        exposure.exposureId(),
                        player,
                        cameraId,
                        filmId,
                        UUID.randomUUID(),
                        UUID.randomUUID(),
                        ExposureStatus.RESERVED));
        return exposure;
    }

    /**
     * Accepted only while the exposure is live. A second call replaces the earlier metadata.
     */
    public void recordCaptureMetadata(
            UUID exposureId,
            String dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            String phase,
            UUID targetEntityId) {
        if (!exposures.containsKey(exposureId)) {
            throw new IllegalArgumentException("Unknown exposure");
        }
        captureMetadata.put(
                exposureId,
                new CaptureMetadata(dimension, x, y, z, yaw, pitch, phase, targetEntityId));
    }

    /**
     * Commits an exposure from raw image bytes in one call. When the record is already
     * IMAGE_STORED, the bytes are ignored and the stored hash is reused, so a retry never persists
     * the image twice. recoveringStoredImage is true only in that case, and only then is a
     * completion queued for later pickup.
     */
    public UUID finishExposure(
            UUID playerId, UUID exposureId, byte[] imageBytes, long tick)
            throws IOException {
        var record = exposureRecords.get(exposureId);
        // Ownership is checked against the record before the completed lookup, so another player
        // cannot read a committed exposure's cassette id.
        if (record != null && !record.photographer().equals(playerId)) {
            throw new IllegalArgumentException("Exposure belongs to another player");
        }
        var alreadyCompleted = completed.get(exposureId);
        if (alreadyCompleted != null) {
            return alreadyCompleted;
        }
        var exposure = exposures.get(exposureId);
        if (exposure == null) {
            throw new IllegalArgumentException("Unknown or expired exposure");
        }
        if (!exposure.playerId().equals(playerId)) {
            throw new IllegalArgumentException("Exposure belongs to another player");
        }
        // A live exposure with no record, or with a cancelled one, cannot be finished.
        if (record == null || record.status() == ExposureStatus.CANCELLED) {
            throw new IllegalStateException("Exposure is no longer active");
        }
        if (record.status() == ExposureStatus.COMMITTED) {
            return record.cassetteId();
        }
        var recoveringStoredImage = record.status() == ExposureStatus.IMAGE_STORED;

        var film = equipment.requireFilm(exposure.filmId());
        var photoId = record.photoId();
        String imageHash;
        if (record.status() == ExposureStatus.IMAGE_STORED) {
            imageHash = record.storedImageHash();
            if (imageHash == null) {
                throw new IllegalStateException("Stored exposure has no image hash");
            }
        } else {
            // The image is persisted before the commit. The IMAGE_STORED record saved at 173 keeps
            // its hash, so if the commit below throws, a later retry or the background pass
            // resumes from storage.
            var stored = store.persist(photoId, imageBytes, film.type());
            imageHash = stored.contentHash();
        }
        record = new ExposureRecord(
                record.exposureId(),
                record.photographer(),
                record.cameraId(),
                record.filmId(),
                record.photoId(),
                record.cassetteId(),
                ExposureStatus.IMAGE_STORED,
                imageHash);
        exposureRecords.put(exposureId, record);
        return commitStoredExposure(
                playerId, exposureId, tick, recoveringStoredImage);
    }

    /**
     * Returns Completed or Stored when work is already past the upload stage. It returns
     * Processing with the existing token when an upload is already reserved, and Start with a new
     * reservation otherwise. An unknown id throws from exposure().
     */
    public UploadPreparation prepareUpload(UUID player, UUID exposureId, long tick) {
        var record = exposure(exposureId);
        if (!record.photographer().equals(player)) {
            throw new IllegalArgumentException("Exposure belongs to another player");
        }
        if (record.status() == ExposureStatus.COMMITTED) {
            return new UploadPreparation.Completed(record.cassetteId());
        }
        if (record.status() == ExposureStatus.IMAGE_STORED) {
            return new UploadPreparation.Stored(exposureId);
        }
        var exposure = exposures.get(exposureId);
        if (record.status() != ExposureStatus.RESERVED || exposure == null) {
            throw new IllegalStateException("Exposure is no longer active");
        }
        // Expiry cancels the exposure here as well as rejecting the request. For example, a
        // request at tick 1000 prepared at tick 1250 gives 250 >= 200.
        if (tick - exposure.requestTick() >= EXPOSURE_TIMEOUT_TICKS) {
            removeExposure(exposureId);
            throw new IllegalStateException("Exposure expired");
        }
        // A repeated request gets the same token instead of a second reservation.
        var existing = uploads.get(exposureId);
        if (existing != null) {
            return new UploadPreparation.Processing(existing.token());
        }
        equipment.requireHeld(exposure.cameraId(), player, ItemKind.CAMERA);
        var film = equipment.requireFilm(exposure.filmId());
        equipment.requireContained(
                exposure.cameraId(),
                exposure.filmId(),
                1,
                film.type() == FilmState.Type.BLACK_AND_WHITE ? ItemKind.FILM_BW : ItemKind.FILM_COLOR);
        // Snapshots the camera and film revisions, so that acceptStoredImage and the commit can
        // detect any item change made in the meantime.
        var prepared = new PreparedExposure(
                matchId,
                player,
                exposureId,
                record.photoId(),
                UUID.randomUUID(),
                film.type(),
                items.require(exposure.cameraId()).revision(),
                items.require(exposure.filmId()).revision());
        uploads.put(exposureId, prepared);
        return new UploadPreparation.Start(prepared);
    }

    public boolean uploadProcessing(UUID exposureId) {
        return uploads.containsKey(exposureId);
    }

    /**
     * The two-argument remove drops the entry only if it still equals this reservation, so a stale
     * reservation cannot remove a newer one.
     */
    public void releaseUploadReservation(PreparedExposure prepared) {
        uploads.remove(prepared.exposureId(), prepared);
    }

    /**
     * Called after the image has been stored for an upload reservation, and returns false to
     * reject it. If the reservation is no longer current, only the reservation is released, plus
     * the exposure when it has timed out. If the camera or film changed, the whole exposure is
     * cancelled. On success the reservation moves to storedReservations and the record becomes
     * IMAGE_STORED with the stored hash.
     */
    public boolean acceptStoredImage(
            PreparedExposure prepared,
            PhotographRepository.StoredPhoto stored,
            long currentTick) {
        var exposure = exposures.get(prepared.exposureId());
        var record = exposureRecords.get(prepared.exposureId());
        if (!prepared.matchId().equals(matchId)
                || !prepared.equals(uploads.get(prepared.exposureId()))
                || exposure == null
                || record == null
                || record.status() != ExposureStatus.RESERVED
                || !record.photographer().equals(prepared.photographer())
                || !record.photoId().equals(prepared.photoId())
                || currentTick - exposure.requestTick() >= EXPOSURE_TIMEOUT_TICKS) {
            releaseUploadReservation(prepared);
            if (exposure != null && currentTick - exposure.requestTick() >= EXPOSURE_TIMEOUT_TICKS) {
                removeExposure(prepared.exposureId());
            }
            return false;
        }
        try {
            equipment.requireHeld(exposure.cameraId(), prepared.photographer(), ItemKind.CAMERA);
            equipment.requireContained(
                    exposure.cameraId(),
                    exposure.filmId(),
                    1,
                    prepared.filmType() == FilmState.Type.BLACK_AND_WHITE
                            ? ItemKind.FILM_BW : ItemKind.FILM_COLOR);
            // Any item update since prepareUpload bumps a revision. For example, a camera at
            // revision 7 when prepared but at 8 now rejects the image.
            if (items.require(exposure.cameraId()).revision() != prepared.cameraRevision()
                    || items.require(exposure.filmId()).revision() != prepared.filmRevision()
                    || equipment.requireFilm(exposure.filmId()).type() != prepared.filmType()) {
                throw new IllegalStateException("Item changed");
            }
        } catch (ItemCommitFailureException fatal) {
            // Item commit failures are not treated as changed equipment; they propagate unchanged.
            throw fatal;
        } catch (RuntimeException changed) {
            removeExposure(prepared.exposureId());
            return false;
        }
        releaseUploadReservation(prepared);
        storedReservations.put(prepared.exposureId(), prepared);
        exposureRecords.put(
                prepared.exposureId(),
                new ExposureRecord(
                        record.exposureId(),
                        record.photographer(),
                        record.cameraId(),
                        record.filmId(),
                        record.photoId(),
                        record.cassetteId(),
                        ExposureStatus.IMAGE_STORED,
                        stored.contentHash()));
        return true;
    }

    /**
     * Public commit path for an image that is already stored. It always passes
     * recoveringStoredImage as true, so a completion is queued for the caller to collect.
     */
    public UUID commitStoredExposure(UUID player, UUID exposureId, long currentTick) {
        var record = exposure(exposureId);
        if (!record.photographer().equals(player)) {
            throw new IllegalArgumentException("Exposure belongs to another player");
        }
        if (record.status() == ExposureStatus.COMMITTED) {
            return record.cassetteId();
        }
        return commitStoredExposure(player, exposureId, currentTick, true);
    }

    /**
     * The set is copied and then cleared, so each discarded photo id is handed out once.
     */
    public Set<UUID> takeDiscardedPhotos() {
        var result = Set.copyOf(discardedPhotos);
        discardedPhotos.clear();
        return result;
    }

    /**
     * Requires a live IMAGE_STORED exposure. Upload-path exposures have a stored reservation, and
     * their equipment is checked again. If anything changed, the exposure is cancelled, its photo
     * is queued as discarded and the error is rethrown. Exposures finished through finishExposure
     * have no reservation and skip that check. If applyAndCreate throws, the record stays
     * IMAGE_STORED for the next retry.
     */
    private UUID commitStoredExposure(
            UUID playerId, UUID exposureId, long tick, boolean recoveringStoredImage) {
        var record = exposureRecords.get(exposureId);
        var exposure = exposures.get(exposureId);
        if (record == null || exposure == null || record.status() != ExposureStatus.IMAGE_STORED
                || !record.photographer().equals(playerId)) {
            throw new IllegalStateException("Stored exposure is no longer active");
        }

        var film = equipment.requireFilm(exposure.filmId());
        var prepared = storedReservations.get(exposureId);
        if (prepared != null) {
            try {
                equipment.requireHeld(exposure.cameraId(), playerId, ItemKind.CAMERA);
                equipment.requireContained(
                        exposure.cameraId(),
                        exposure.filmId(),
                        1,
                        prepared.filmType() == FilmState.Type.BLACK_AND_WHITE
                                ? ItemKind.FILM_BW : ItemKind.FILM_COLOR);
                if (items.require(exposure.cameraId()).revision() != prepared.cameraRevision()
                        || items.require(exposure.filmId()).revision() != prepared.filmRevision()
                        || film.type() != prepared.filmType()) {
                    throw new IllegalStateException("Exposure items changed");
                }
            } catch (ItemCommitFailureException fatal) {
                throw fatal;
            } catch (RuntimeException changed) {
                storedReservations.remove(exposureId);
                discardedPhotos.add(record.photoId());
                // removeExposure cancels only RESERVED records, so the IMAGE_STORED record is
                // cancelled explicitly next. The seven-argument constructor drops the hash.
                removeExposure(exposureId);
                exposureRecords.put(
                        exposureId,
                        new ExposureRecord(
                                record.exposureId(),
                                record.photographer(),
                                record.cameraId(),
                                record.filmId(),
                                record.photoId(),
                                record.cassetteId(),
                                ExposureStatus.CANCELLED));
                throw changed;
            }
        }
        var photoId = record.photoId();
        var imageHash = record.storedImageHash();
        if (imageHash == null) {
            throw new IllegalStateException("Stored exposure has no image hash");
        }
        var capture = captureMetadata.get(exposureId);
        var metadata = capture == null ? CaptureMetadata.EMPTY : capture;
        var photo = new PhotoRecord(
                photoId,
                matchId,
                exposure.playerId(),
                exposure.requestTick(),
                film.type(),
                exposure.cameraId(),
                exposure.lensId(),
                exposure.focalLengthMm(),
                imageHash,
                false,
                metadata.dimension(),
                metadata.x(),
                metadata.y(),
                metadata.z(),
                metadata.yaw(),
                metadata.pitch(),
                metadata.phase(),
                metadata.targetEntityId());
        var cassetteId = record.cassetteId();
        // Throws if no exposures remain. This returns a new state and does not change the film
        // yet.
        var consumed = film.consumeExposure();
        MatchItem cameraItem = items.require(exposure.cameraId());
        MatchItem filmItem = items.require(film.filmId());
        // The last exposure moves the film roll to Consumed; otherwise only the use count changes.
        // With 1 remaining, consumed has 0 and the film is moved. With 5 remaining, uses are set
        // to 4.
        ItemMutation filmMutation =
                consumed.remainingExposures() == 0
                        ? new ItemMutation.Move(
                                filmItem.id(),
                                new ItemLocation.Consumed(),
                                filmItem.revision())
                        : new ItemMutation.SetUses(
                                filmItem.id(), consumed.remainingExposures());
        var committedRecord = new ExposureRecord(
                record.exposureId(),
                record.photographer(),
                record.cameraId(),
                record.filmId(),
                record.photoId(),
                record.cassetteId(),
                ExposureStatus.COMMITTED,
                imageHash);
        var filmConsumption = equipment.prepareFilmConsumption(film, consumed);
        var photoRegistration =
                development.prepareCapturedPhoto(photo, cassetteId);
        // The film mutation and the cassette creation run as one transaction. The companion is
        // checked again before settlement and applied with it.
        items.applyAndCreate(
                List.of(filmMutation),
                List.of(new ItemCreation(
                        cassetteId,
                        ItemKind.CASSETTE,
                        new ItemLocation.Delivery(
                                exposure.playerId(), new DeliveryTarget.AtPlayer(exposure.playerId())),
                        0)),
                tick,
                new PreparedItemCompanion() {
                    @Override
                    public void validateCurrent() {
                        // Reference comparisons: any replaced map entry or item object since this
                        // method read them aborts the settlement. The camera must also still map
                        // to this exposure.
                        if (exposureRecords.get(exposureId) != record
                                || exposures.get(exposureId) != exposure
                                || storedReservations.get(exposureId) != prepared
                                || captureMetadata.get(exposureId) != capture
                                || !exposureId.equals(pendingByCamera.get(exposure.cameraId()))
                                || items.require(cameraItem.id()) != cameraItem
                                || items.require(filmItem.id()) != filmItem) {
                            throw new IllegalStateException(
                                    "Stored exposure changed before settlement");
                        }
                        filmConsumption.validateCurrent();
                        photoRegistration.validateCurrent();
                    }

                    @Override
                    public void applyPrepared() {
                        filmConsumption.applyPrepared();
                        photoRegistration.applyPrepared();
                        // The live state is cleared only after film and photo registration are
                        // applied.
                        markCommitted(committedRecord, exposure);
                    }
                });

        // The completion is queued only on the recovery path, where no direct caller is waiting
        // for the cassette id.
        if (recoveringStoredImage) {
            exposureCompletions.put(
                    exposureId,
                    new PhotographyService.ExposureCompletion(playerId, exposureId, cassetteId));
        }
        // Development is attempted only after the cassette exists.
        development.developIfEligible(cassetteId, tick);
        return cassetteId;
    }

    /**
     * An unknown id is ignored. The entry is removed first and put back if the caller is not the
     * owner or the image is already stored, since a stored image must go on to commit. A committed
     * exposure has no live entry, so cancelling it returns early.
     */
    public void cancelExposure(UUID playerId, UUID exposureId) {
        var exposure = exposures.remove(exposureId);
        if (exposure == null) {
            return;
        }
        if (!exposure.playerId().equals(playerId)) {
            exposures.put(exposureId, exposure);
            throw new IllegalArgumentException("Exposure belongs to another player");
        }
        var record = exposureRecords.get(exposureId);
        if (record != null && record.status() == ExposureStatus.IMAGE_STORED) {
            exposures.put(exposureId, exposure);
            throw new IllegalStateException("Stored exposure must finish committing");
        }
        if (record != null) {
            exposureRecords.put(
                    exposureId,
                    new ExposureRecord(
                            record.exposureId(),
                            record.photographer(),
                            record.cameraId(),
                            record.filmId(),
                            record.photoId(),
                            record.cassetteId(),
                            ExposureStatus.CANCELLED));
        }
        uploads.remove(exposureId);
        captureMetadata.remove(exposureId);
        pendingByCamera.remove(exposure.cameraId());
    }

    /**
     * Cancels only reserved exposures. Stored images stay to be committed. The ids are collected
     * into a list before removal, because removeExposure changes the map being streamed.
     */
    public void cancelPlayerExposures(UUID playerId) {
        exposures.values().stream()
                .filter(exposure -> exposure.playerId().equals(playerId))
                .filter(
                        exposure ->
                                exposureRecords.get(exposure.exposureId()).status()
                                        == ExposureStatus.RESERVED)
                .map(PendingExposure::exposureId)
                .toList()
                .forEach(this::removeExposure);
    }

    /**
     * Runs in this order: retry pending developments, commit stored images that have timed out,
     * then cancel reserved exposures that have timed out.
     */
    public void expireExposures(long currentTick) {
        development.retryPendingDevelopments(currentTick);
        commitStoredExposures(currentTick, true);
        exposures.values().stream()
                .filter(
                        exposure ->
                                exposureRecords.get(exposure.exposureId()).status()
                                        == ExposureStatus.RESERVED)
                .filter(exposure -> currentTick - exposure.requestTick() >= EXPOSURE_TIMEOUT_TICKS)
                .map(PendingExposure::exposureId)
                .toList()
                .forEach(this::removeExposure);
    }

    /**
     * Attempts every stored exposure whatever its age, under the same retry throttle.
     */
    public void commitStoredExposures(long currentTick) {
        commitStoredExposures(currentTick, false);
    }

    /**
     * With no recorded attempt, the default of currentTick - 20 lets the first try pass. After a
     * failure at tick 300, the exposure is skipped through tick 319 and retried at 320.
     */
    private void commitStoredExposures(long currentTick, boolean timedOutOnly) {
        exposures.values().stream()
                .filter(
                        exposure ->
                                exposureRecords.get(exposure.exposureId()).status()
                                        == ExposureStatus.IMAGE_STORED)
                .filter(exposure -> !timedOutOnly
                        || currentTick - exposure.requestTick() >= EXPOSURE_TIMEOUT_TICKS)
                // Failed attempts are retried at most once every 20 ticks.
                .filter(
                        exposure -> currentTick
                                        - recoveryAttemptedAt.getOrDefault(
                                                exposure.exposureId(), currentTick - 20)
                                >= 20)
                .toList()
                .forEach(
                        exposure -> {
                            try {
                                commitStoredExposure(
                                        exposure.playerId(), exposure.exposureId(), currentTick, true);
                            } catch (ItemCommitFailureException fatal) {
                                throw fatal;
                            } catch (RuntimeException failure) {
                                // If the failed commit cancelled the exposure, no throttle entry
                                // is left behind for it.
                                if (exposures.containsKey(exposure.exposureId())) {
                                    recoveryAttemptedAt.put(exposure.exposureId(), currentTick);
                                }
                                var message = timedOutOnly
                                        ? "Photograph recovery failed for match " + matchId
                                                + ", camera " + exposure.cameraId()
                                                + ", exposure " + exposure.exposureId()
                                        : "Stored photograph commit failed for "
                                                + exposure.exposureId();
                                System.getLogger(PhotographyService.class.getName())
                                        .log(System.Logger.Level.ERROR, message, failure);
                            }
                        });
    }

    /**
     * Cancels only a RESERVED record; stored and committed records keep their status. The
     * two-argument remove clears the camera slot only if it still points to this exposure.
     */
    private void removeExposure(UUID exposureId) {
        uploads.remove(exposureId);
        var exposure = exposures.remove(exposureId);
        if (exposure != null) {
            pendingByCamera.remove(exposure.cameraId(), exposureId);
        }
        captureMetadata.remove(exposureId);
        var record = exposureRecords.get(exposureId);
        if (record != null && record.status() == ExposureStatus.RESERVED) {
            exposureRecords.put(
                    exposureId,
                    new ExposureRecord(
                            record.exposureId(),
                            record.photographer(),
                            record.cameraId(),
                            record.filmId(),
                            record.photoId(),
                            record.cassetteId(),
                            ExposureStatus.CANCELLED));
        }
    }

    /**
     * Throws for ids that have no record, including all ids after clearIdempotencyRecords.
     */
    public ExposureRecord exposure(UUID exposureId) {
        var record = exposureRecords.get(exposureId);
        if (record == null) {
            throw new IllegalArgumentException("Unknown exposure");
        }
        return record;
    }

    /**
     * Returns a copy. Entries remain until they are acknowledged.
     */
    public Map<UUID, PhotographyService.ExposureCompletion> pendingExposureCompletions() {
        return Map.copyOf(exposureCompletions);
    }

    public void acknowledgeExposureCompletions(Set<UUID> exposureIds) {
        exposureCompletions.keySet().removeAll(exposureIds);
    }

    /**
     * Every record that is not committed becomes CANCELLED, losing its hash, so stored images are
     * no longer committed. The completed answers, queued completions and discarded photos are
     * kept.
     */
    public void cancelAllExposures() {
        uploads.clear();
        storedReservations.clear();
        exposures.clear();
        captureMetadata.clear();
        pendingByCamera.clear();
        exposureRecords.replaceAll(
                (id, record) -> record.status() == ExposureStatus.COMMITTED
                        ? record
                        : new ExposureRecord(
                                record.exposureId(),
                                record.photographer(),
                                record.cameraId(),
                                record.filmId(),
                                record.photoId(),
                                record.cassetteId(),
                                ExposureStatus.CANCELLED));
    }

    /**
     * Runs inside the transaction's applyPrepared, storing the idempotent answers and dropping all
     * live state for the exposure.
     */
    private void markCommitted(ExposureRecord record, PendingExposure exposure) {
        var exposureId = record.exposureId();
        photoByExposure.put(exposureId, record.photoId());
        cassetteByExposure.put(exposureId, record.cassetteId());
        completed.put(exposureId, record.cassetteId());
        exposureRecords.put(exposureId, record);
        exposures.remove(exposureId);
        captureMetadata.remove(exposureId);
        recoveryAttemptedAt.remove(exposureId);
        storedReservations.remove(exposureId);
        pendingByCamera.remove(exposure.cameraId());
    }

    /**
     * After this, finishExposure on an old id finds no record, no completion and no live entry, so
     * it throws "Unknown or expired exposure".
     */
    void clearIdempotencyRecords() {
        exposureRecords.clear();
        photoByExposure.clear();
        cassetteByExposure.clear();
        completed.clear();
    }

    private record CaptureMetadata(
            String dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            String phase,
            UUID targetEntityId) {
        /**
         * Used when no capture metadata was recorded for an exposure.
         */
        private static final CaptureMetadata EMPTY =
                new CaptureMetadata(
                        "",
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0F,
                        0.0F,
                        "",
                        null);
    }

}

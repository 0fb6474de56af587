/*
 * Serves as the public entry point for photography and passes each call to one of three
 * collaborators that share one ItemService. CameraEquipmentService handles cameras, lenses, film
 * and flashbulbs; ExposureCoordinator handles exposures from the request to the resulting item,
 * including a path that stores an uploaded image and then commits it; PhotographDevelopmentService
 * develops cassettes and reads developed images. Both completed exposures and changed photograph
 * items are returned until the caller acknowledges them. cleanup and detachCleanup both cancel
 * every exposure and clear the coordinator's idempotency records, then either wipe or detach the
 * repository.
 */
package net.dornerex.veiled.game.items.photography;

import java.io.IOException;

import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.game.items.item.transaction.ItemService;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class PhotographyService {
    private final PhotographRepository store;
    private final CameraEquipmentService equipment;
    private final ExposureCoordinator exposures;
    private final PhotographDevelopmentService development;
    /**
     * Links a finished exposure to the player who took it and the item it produced, as returned by
     * pendingExposureCompletions.
     */
    public record ExposureCompletion(
            java.util.UUID playerId,
            java.util.UUID exposureId,
            java.util.UUID resultingItemId) {}

    public PhotographyService(java.util.UUID matchId, ItemService items, PhotographRepository store) {
        this.store = store;
        // The coordinator is given the equipment and development services and the repository, so
        // both services must be built before it.
        this.equipment = new CameraEquipmentService(items);
        this.development = new PhotographDevelopmentService(items, store);
        this.exposures = new ExposureCoordinator(matchId, items, store, equipment, development);
    }

    public void registerCamera(CameraState camera) { equipment.registerCamera(camera); }
    public void ensureCamera(CameraState camera) { equipment.ensureCamera(camera); }
    public boolean hasCamera(java.util.UUID cameraId) { return equipment.hasCamera(cameraId); }
    /**
     * Checks a slot against an attachment kind; the overload below checks a specific attachment
     * item id instead.
     */
    public void validateAttachment(java.util.UUID cameraId, int slot, ItemKind attachmentKind) {
        equipment.validateAttachment(cameraId, slot, attachmentKind);
    }
    public void validateAttachment(java.util.UUID cameraId, int slot, java.util.UUID attachmentId) {
        equipment.validateAttachment(cameraId, slot, attachmentId);
    }

    public void installAttachment(java.util.UUID cameraId, int slot, java.util.UUID itemId) {
        equipment.installAttachment(cameraId, slot, itemId);
    }

    public void applyAttachmentTransaction(
            java.util.UUID cameraId, int slot, java.util.UUID itemId,
            java.util.List<net.dornerex.veiled.game.items.item.model.ItemMutation.Move> moves,
            long tick) {
        equipment.applyAttachmentTransaction(cameraId, slot, itemId, moves, tick);
    }
    public LensState lensForCamera(java.util.UUID cameraId) { return equipment.lensForCamera(cameraId); }
    public void installLens(java.util.UUID cameraId, java.util.UUID lensId, LensState lens) {
        equipment.installLens(cameraId, lensId, lens);
    }
    /** Registers a lens with its focal length range. */
    public void registerLens(java.util.UUID lensId, int minimumMm, int maximumMm) {
        equipment.registerLens(lensId, minimumMm, maximumMm);
    }
    public void installFilm(java.util.UUID cameraId, java.util.UUID filmId, FilmState.Type type) {
        equipment.installFilm(cameraId, filmId, type);
    }
    public void installFlashbulb(java.util.UUID cameraId, java.util.UUID flashbulbId) {
        equipment.installFlashbulb(cameraId, flashbulbId);
    }
    public FilmState initializeFilm(java.util.UUID filmId, FilmState.Type type) { return equipment.initializeFilm(filmId, type); }
    public FilmState ensureFilm(java.util.UUID filmId, FilmState.Type type) { return equipment.ensureFilm(filmId, type); }
    public PendingExposure beginExposure(
            java.util.UUID player, java.util.UUID cameraId, double focalLengthMm,
            boolean flash, MatchPhase phase, long tick) {
        return exposures.beginExposure(player, cameraId, focalLengthMm, flash, phase, tick);
    }
    public void recordCaptureMetadata(
            java.util.UUID exposureId, String dimension, double x, double y, double z,
            float yaw, float pitch, String phase, java.util.UUID targetEntityId) {
        exposures.recordCaptureMetadata(exposureId, dimension, x, y, z, yaw, pitch, phase, targetEntityId);
    }
    /**
     * Hands the captured image to the coordinator in one call, while the upload methods below
     * split the same work into reserving, storing and committing.
     */
    public java.util.UUID finishExposure(
            java.util.UUID playerId, java.util.UUID exposureId, byte[] image, long tick)
            throws IOException {
        return exposures.finishExposure(playerId, exposureId, image, tick);
    }
    /**
     * The UploadPreparation case tells the caller what to do next: Start carries a new
     * reservation, while Processing, Stored and Completed report an exposure already under way or
     * done.
     */
    public UploadPreparation prepareUpload(
            java.util.UUID actor, java.util.UUID exposureId, long tick) {
        return exposures.prepareUpload(actor, exposureId, tick);
    }
    public boolean uploadProcessing(java.util.UUID exposureId) {
        return exposures.uploadProcessing(exposureId);
    }
    /**
     * Returns a reservation that prepareUpload handed out in a Start result.
     */
    public void releaseUploadReservation(PreparedExposure prepared) {
        exposures.releaseUploadReservation(prepared);
    }
    /**
     * Takes the StoredPhoto that PhotographRepository.persist returned for the reserved exposure.
     */
    public boolean acceptStoredImage(
            PreparedExposure prepared, PhotographRepository.StoredPhoto stored, long tick) {
        return exposures.acceptStoredImage(prepared, stored, tick);
    }
    public java.util.UUID commitStoredExposure(
            java.util.UUID actor, java.util.UUID exposureId, long tick) {
        return exposures.commitStoredExposure(actor, exposureId, tick);
    }
    public java.util.Set<java.util.UUID> takeDiscardedPhotos() {
        return exposures.takeDiscardedPhotos();
    }
    public void cancelExposure(java.util.UUID playerId, java.util.UUID exposureId) {
        exposures.cancelExposure(playerId, exposureId);
    }
    public void cancelPlayerExposures(java.util.UUID playerId) { exposures.cancelPlayerExposures(playerId); }
    public void expireExposures(long tick) { exposures.expireExposures(tick); }
    public void commitStoredExposures(long tick) { exposures.commitStoredExposures(tick); }
    public ExposureRecord exposure(java.util.UUID exposureId) { return exposures.exposure(exposureId); }
    public FilmState filmState(java.util.UUID filmId) { return equipment.filmState(filmId); }
    public double focalLengthMm(java.util.UUID cameraId) { return equipment.focalLengthMm(cameraId); }
    /**
     * Raises the development cutoff to this tick and immediately develops every cassette that is
     * then eligible.
     */
    public void onNightStarted(long tick) { development.onNightStarted(tick); }
    /**
     * Uses the current cutoff without changing it and does nothing before the first night.
     */
    public void developEligiblePhotographs(long tick) { development.developEligiblePhotographs(tick); }
    /**
     * Returns a copy; ids come back on every call until acknowledgeChangedPhotographItems removes
     * them.
     */
    public java.util.Set<java.util.UUID> changedPhotographItems() { return development.changedPhotographItems(); }
    public void acknowledgeChangedPhotographItems(java.util.Set<java.util.UUID> itemIds) {
        development.acknowledgeChangedPhotographItems(itemIds);
    }
    public java.util.Map<java.util.UUID, ExposureCompletion> pendingExposureCompletions() {
        return exposures.pendingExposureCompletions();
    }
    public void acknowledgeExposureCompletions(java.util.Set<java.util.UUID> exposureIds) {
        exposures.acknowledgeExposureCompletions(exposureIds);
    }
    /**
     * Throws unless the item is a developed PHOTOGRAPH the player controls, then reads the image
     * bytes by the linked photo id.
     */
    public byte[] readDevelopedPhoto(java.util.UUID player, java.util.UUID photographItemId) throws IOException {
        return development.readDevelopedPhoto(player, photographItemId);
    }

    public PhotoRecord developedPhoto(java.util.UUID player, java.util.UUID photographItemId) {
        return development.developedPhoto(player, photographItemId);
    }

    public void cancelAllExposures() { exposures.cancelAllExposures(); }
    /**
     * Returns the same repository given to the constructor.
     */
    public PhotographRepository repository() { return store; }

    /**
     * In-memory state is reset before deleteAll, so an IOException from the repository leaves
     * exposures cancelled and idempotency records cleared.
     */
    public void cleanup() throws IOException {
        cancelAllExposures();
        exposures.clearIdempotencyRecords();
        store.deleteAll();
    }

    /**
     * Unlike cleanup, this deletes nothing: it detaches the repository and returns it, so the
     * caller can remove the images later, for example through cleanupWhenIdle.
     */
    public PhotographRepository detachCleanup() {
        cancelAllExposures();
        store.detach();
        exposures.clearIdempotencyRecords();
        return store;
    }
}

/*
 * Host services that a match session calls: journal creation, world clock phases, participant
 * setup and release, inventory work, photograph storage, and the presentation and view objects.
 * Many operations default to no-ops, so an implementation overrides only what it supports. Both
 * Set-returning defaults return an empty immutable set whatever ids they are given. The default
 * photograph repository keeps images in memory only.
 */
package net.dornerex.veiled.game.session.contract;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.game.history.output.MatchHistoryOutput;
import net.dornerex.veiled.game.items.item.model.MatchItem;
import net.dornerex.veiled.game.items.photography.FilmState;
import net.dornerex.veiled.game.items.photography.PhotographRepository;
import net.dornerex.veiled.game.items.photography.PhotographyService;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionObserver;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.position.PlayerMovementPort;
import net.dornerex.veiled.position.RuntimePositionPlan;

public interface MatchHost {

    MatchHistoryOutput createJournal(GameSession session);

    default void openJournal(GameSession session, MatchHistoryOutput journal) {}

    /**
     * Defaults to ResolutionObserver.NONE, so callers get a non-null observer even when the host
     * does not override this.
     */
    default ResolutionObserver resolutionObserver(
            UUID matchId) {
        return ResolutionObserver.NONE;
    }

    RuntimePositionPlan runtimePositions();

    PlayerMovementPort movement();

    long currentTick();

    String playerName(UUID participantId);

    void beginEvening();

    default void pauseWorldTime() {}

    default void resumeWorldTime() {}

    void freezeAtMidnight();

    void beginMorning();

    default void deliverMatchItems(GameSession session,
            List<MatchItem> items) {}

    default void publishShopEvents(GameSession session) {}

    default void restoreMatchInventory(GameSession session, UUID participantId) {}

    default void reconcileMatchInventory(GameSession session, UUID participantId) {}
    default Set<UUID> synchronizeTransformedItems(
            GameSession session, Set<UUID> itemIds) {
        return Set.of();
    }

    default Set<UUID> deliverExposureCompletions(GameSession session,
            Map<UUID,
                    PhotographyService.ExposureCompletion> completions) {
        return Set.of();
    }

    void initializeParticipant(UUID participantId, PositionRegion spawn);

    void prepareReconnectedParticipant(UUID participantId);

    void enforceRestrictedInventory(UUID participantId);

    void releaseParticipant(UUID participantId);

    String runtimeWorldId();

    /**
     * Each call builds a new map-backed repository, so photos stored through one returned instance
     * are not visible through another. The matchId argument is not used.
     */
    default PhotographRepository
            photographRepository(UUID matchId) {
        return new PhotographRepository() {
            private final Map<UUID, byte[]> images = new HashMap<>();

            @Override
            public StoredPhoto persist(UUID photoId, byte[] encodedImage,
                    FilmState.Type sourceFilm) {
                // putIfAbsent keeps the first image stored under an id, so a later persist with
                // different bytes changes nothing and the result describes the first bytes. The
                // clone stops later changes to the caller's array from reaching the stored image.
                images.putIfAbsent(photoId, encodedImage.clone());
                var bytes = images.get(photoId);
                // The identity is the hex form of Arrays.hashCode over the stored bytes, e.g. a
                // hash of 255 gives "ff"; the size is the stored byte count.
                return new StoredPhoto(Integer.toHexString(Arrays.hashCode(bytes)), bytes.length);
            }

            @Override
            public byte[] read(UUID photoId) {
                // Returns a copy so callers cannot alter the stored image.
                return images.get(photoId).clone();
            }

            @Override
            public void deleteAll() {
                images.clear();
            }
        };
    }

    MatchPresentation presentation(GameSession session);

    MatchViews views(GameSession session);

    default void tickNavigation(GameSession session) {}
}

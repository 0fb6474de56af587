/*
 * Tracks which onboarding clips are on show right now, so callers only offer clips whose screen,
 * scope and timing still match the live client. Screens call expose while they draw a clip, which
 * records it under its clip ID stamped with the runtime's exposure tick. candidates and current
 * re-check each entry against the open screen, a two-tick freshness window and the scope's
 * connection token plus participant, room or editor identity. An entry therefore lapses once its
 * screen closes, drawing stops, or the session it belonged to changes.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

final class OnboardingSurfaceExposures {
    private final OnboardingRuntime runtime;

    OnboardingSurfaceExposures(OnboardingRuntime runtime) {
        this.runtime = runtime;
    }

    record Exposure(OnboardingScope scope, Screen screen, Object subject, long tick) {}

    /**
     * Keyed by clip ID; insertion order fixes the order candidates returns, and re-exposing a clip
     * refreshes its tick while keeping its first position.
     */
    private final LinkedHashMap<String, Exposure> rendered = new LinkedHashMap<>();

    void expose(OnboardingScope scope, Screen screen, String clipId, Object subject) {
        // Drops the exposure if the caller is not the open screen, the scope is stale, or the clip
        // ID is unknown to the loaded catalogue.
        if (scope == null
                || screen != Minecraft.getInstance().gui.screen()
                || !validScope(scope)
                || OnboardingTracks.catalog().topicForClip(clipId) == null) {
            return;
        }
        rendered.put(clipId, new Exposure(scope, screen, subject, runtime.exposures.tickCount));
    }

    List<String> candidates(boolean participant) {
        // Stale entries are purged first, so the map does not keep clips from screens that have
        // closed.
        rendered.entrySet().removeIf(entry -> !current(entry.getValue()));
        // instanceof binds tighter than ==, so this keeps participant-scoped clips when
        // participant is true and all other scopes otherwise.
        return rendered.entrySet().stream()
                .filter(entry -> participant == entry.getValue().scope() instanceof OnboardingScope.Participant)
                .map(Map.Entry::getKey)
                .toList();
    }

    Exposure current(String clipId) {
        Exposure exposure = rendered.get(clipId);
        return exposure != null && current(exposure) ? exposure : null;
    }

    private boolean current(Exposure exposure) {
        // Example: a clip exposed at tick 100 stays current through tick 102 and lapses at tick
        // 103 unless it is exposed again.
        return exposure.screen() == Minecraft.getInstance().gui.screen()
                && this.runtime.exposures.tickCount - exposure.tick() <= 2L
                && validScope(exposure.scope());
    }

    private boolean validScope(OnboardingScope scope) {
        // A scope from an earlier connection never matches, whatever its kind.
        if (!runtime.token.equals(scope.connection())) return false;
        return switch (scope) {
            // Needs both a current participant on the runtime and an exact match with the
            // runtime's participant scope.
            case OnboardingScope.Participant participant ->
                    runtime.exposures.currentParticipant()
                            && participant.equals(runtime.participant.scope());
            case OnboardingScope.Room room -> {
                RoomView view = ClientRoomState.view();
                // A room scope is only live while the room view shows the private room surface
                // with the same room epoch.
                yield view != null && view.surface() == PlayerSurface.PRIVATE_ROOM
                        && Objects.equals(room.roomEpoch(), view.roomEpoch());
            }
            case OnboardingScope.Editor editor -> {
                MapEditorView view = ClientMapEditorState.view();
                yield view != null && editor.sessionId().equals(view.sessionId())
                        && editor.mapId().equals(view.mapId());
            }
            // Any other scope kind is rejected.
            default -> false;
        };
    }
}

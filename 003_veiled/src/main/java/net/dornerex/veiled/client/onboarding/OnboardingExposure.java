/*
 * Static entry points that screens and game code call to report what the player has been shown.
 * Each one looks up the current runtime and does nothing when there is none. The three topic
 * methods send the clip to runtime.surfaces with a scope: the participant's own scope, a Room
 * scope built from the token and room epoch, or an Editor scope built from the token, session id
 * and map id. The room and editor variants also do nothing while no view is loaded. Every other
 * method forwards unchanged to runtime.exposures.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.UUID;

import net.dornerex.veiled.client.editor.ClientMapEditorState;
import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.cartography.MapEditorView;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.gui.screens.Screen;

public final class OnboardingExposure {
    private OnboardingExposure() {
    }

    /**
     * The scope comes from the runtime's participant, so only the runtime lookup is checked.
     */
    public static void participantTopic(Screen screen, String clip, Object subject) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.surfaces.expose(runtime.participant.scope(), screen, clip, subject);
    }

    /**
     * The Room scope pairs the runtime token with the room epoch current at call time.
     */
    public static void roomTopic(Screen screen, String clip, Object subject) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        RoomView view = ClientRoomState.view();
        if (runtime != null && view != null) {
            runtime.surfaces.expose(new OnboardingScope.Room(runtime.token, view.roomEpoch()), screen, clip, subject);
        }
    }

    /**
     * Both the editor session id and the map id go into the scope, read from the view at call
     * time.
     */
    public static void editorTopic(Screen screen, String clip, Object subject) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        MapEditorView view = ClientMapEditorState.view();
        if (runtime != null && view != null) {
            runtime.surfaces.expose(new OnboardingScope.Editor(runtime.token, view.sessionId(), view.mapId()),
                    screen, clip, subject);
        }
    }

    /**
     * This and the other no-argument reports only forward to runtime.exposures, so callers need
     * not check whether onboarding is running.
     */
    public static void itemPickupVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.itemPickupVisible();
    }

    public static void itemActionsVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.itemActionsVisible();
    }

    /**
     * Match ids, document ids, revisions, ability handles and workspace tokens are passed through
     * untouched; any comparison with current state happens inside runtime.exposures.
     */
    public static void itemThrowStarted(UUID matchId) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.itemThrowStarted(matchId);
    }

    /**
     * Alone among the exposures calls, this one also passes the screen along with the document
     * identity and revision.
     */
    public static void physicalDocumentVisible(Screen screen, UUID matchId, UUID documentId, long revision) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.physicalDocumentVisible(screen, matchId, documentId, revision);
    }

    public static void chatAudienceVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.chatAudienceVisible();
    }

    public static void rosterVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.rosterVisible();
    }

    public static void neighborInformationVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.neighborInformationVisible();
    }

    public static void executionBoardVisible(UUID matchId) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.executionBoardVisible(matchId);
    }

    public static void limitedAbilityVisible(UUID handle) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.limitedAbilityVisible(handle);
    }

    public static void voteModifierVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.voteModifierVisible();
    }

    /**
     * The three book-related reports each carry the workspace token of the book where the event
     * happened.
     */
    public static void referenceLinkOpened(BookWorkspaceToken workspace) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.referenceLinkOpened(workspace);
    }

    public static void referenceDetailVisible(BookWorkspaceToken workspace) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.referenceDetailVisible(workspace);
    }

    public static void bookWorkspaceVisible(BookWorkspaceToken workspace) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.bookWorkspaceVisible(workspace);
    }

    public static void shopVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.shopVisible();
    }

    public static void shopCancellationVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.shopCancellationVisible();
    }

    public static void notebookVisible(UUID matchId) {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.notebookVisible(matchId);
    }

    /**
     * Like the other no-argument reports, this passes no screen or id, only the fact that the map
     * was shown.
     */
    public static void mapVisible() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        if (runtime != null) runtime.exposures.mapVisible();
    }
}

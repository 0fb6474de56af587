/*
 * Keeps the onboarding flow's record of which help-relevant surfaces the local player has just
 * been shown, so other onboarding code can ask whether a surface is on screen right now. Setter
 * methods stamp the current tickCount, and for some surfaces the open Screen instance, but only
 * while currentParticipant() confirms the player is the active participant of the match the
 * runtime tracks. Query methods treat a stamp as fresh only within a short window of tickCount
 * (two ticks for most, 300 for the throw hint) and also check that the right kind of screen, or
 * the very same screen instance, is still open. screenInitialized drops stored screen instances so
 * a re-initialized screen must report itself again.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.item.ClientMatchItemControls;
import net.dornerex.veiled.client.item.GroundItemTargeting;
import net.dornerex.veiled.client.photography.CameraViewfinderState;
import net.dornerex.veiled.client.screen.ShopScreen;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.screen.cartography.viewer.MapViewerScreen;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.notebook.NotebookScreen;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceStatusBridge;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * Fields are package-private, so classes in this package can read and set them directly; each tick
 * field holds the tickCount at its last stamp, and the > 0 checks below treat zero as never
 * stamped.
 */
final class OnboardingExposureStore {
    private final OnboardingRuntime runtime;
    /**
     * Reference clock for every freshness window here; this class only reads it, so staleness
     * depends on whatever advances it.
     */
    long tickCount;
    boolean roleVisible, roleReadVisible, teamLetterVisible, safeClaimsVisible, roleLinkFollowed;
    long letterExposureTick;
    LetterKind exposedLetter;
    long inventoryExposureTick, bookControlExposureTick, shopExposureTick,
            shopCancellationExposureTick, notebookExposureTick, mapExposureTick,
            roleDetailExposureTick;
    Screen roleDetailScreen;
    long actionExposureTick;
    String visibleTargetTopic;
    UUID visibleTargetHandle;
    Set<String> visibleActionTopics = Set.of();
    boolean visibleAbilityControl, visiblePromptControl;
    /**
     * Starts empty, so limitedAbilityExposed stays false until a set containing
     * limitedAbilityHandle is assigned.
     */
    Set<UUID> visibleLimitedHandles = Set.of();
    long pickupExposureTick, itemActionsExposureTick, itemThrowExposureTick;
    DocumentExposure physicalDocument;
    long chatExposureTick, rosterExposureTick; Screen rosterScreen;
    long neighborInformationTick; Screen neighborInformationScreen;
    long executionBoardTick; Screen executionBoardScreen;
    UUID limitedAbilityHandle; long limitedAbilityTick; Screen limitedAbilityScreen;
    long voteModifierTick; Screen voteModifierScreen;
    BookWorkspaceToken referenceWorkspace, currentWorkspace; long bookWorkspaceTick, referenceLinkExposureTick;
    Screen referenceDetailScreen; boolean workspaceExitPending;

    /**
     * Ties a document exposure to the screen instance it was seen on, with the document id, a
     * non-negative revision and the stamp tick.
     */
    record DocumentExposure(Screen screen, UUID id, long revision, long tick) {}

    OnboardingExposureStore(OnboardingRuntime runtime) { this.runtime = runtime; }

    /**
     * Freshness example: a letter stamped at tick 10 counts while tickCount is 10, 11 or 12 and
     * stops at 13; any open screen satisfies the screen test, unlike the typed checks below.
     */
    boolean exposed(LetterKind kind) { return exposedLetter == kind
            && tickCount - letterExposureTick <= 2
            && Minecraft.getInstance().gui.screen() != null; }
    boolean mapExposed() { return mapExposureTick > 0
            && tickCount - mapExposureTick <= 2
            && Minecraft.getInstance().gui.screen() instanceof MapViewerScreen; }
    /**
     * The reverse of the other checks: the pickup hint is current only while no screen is open, so
     * opening any GUI hides it at once.
     */
    boolean pickupExposed() { return pickupExposureTick > 0
            && tickCount - pickupExposureTick <= 2
            && Minecraft.getInstance().gui.screen() == null; }
    boolean itemActionsExposed() { return itemActionsExposureTick > 0
            && tickCount - itemActionsExposureTick <= 2
            && Minecraft.getInstance().gui.screen() instanceof VeiledScreen; }
    /**
     * Uses a longer 300-tick window and also needs the world view with an item in the main hand,
     * match item controls active, no ground item targeted and the viewfinder not aiming.
     */
    boolean itemThrowExposed() {
        Minecraft client = Minecraft.getInstance();
        return itemThrowExposureTick > 0
                && tickCount - itemThrowExposureTick <= 300
                && client.gui.screen() == null && client.player != null
                && !client.player.getMainHandItem().isEmpty()
                && ClientMatchItemControls.active() && GroundItemTargeting.currentTarget() == null
                && !CameraViewfinderState.isAiming(); }
    /**
     * Compares the screen by identity, so the exposure ends as soon as a different screen instance
     * is shown, even one of the same class.
     */
    boolean physicalDocumentExposed() { return physicalDocument != null
            && physicalDocument.screen() == Minecraft.getInstance().gui.screen()
            && physicalDocument.tick() > 0
            && tickCount - physicalDocument.tick() <= 2; }
    /**
     * Not stamp-based: ready only when no screen is open, the voice adapter can toggle the
     * microphone, and the local status is connected and idle.
     */
    boolean voiceReady() {
        if (Minecraft.getInstance().gui.screen() == null
                && SvcClientUiAdapter.supported() && SvcClientUiAdapter.canToggleMicrophone()) {
            ClientVoiceStatusBridge.Status status = ClientVoiceStatusBridge.local();
            return status.connected() && !status.talking() && !status.pushToTalkPressed();
        }
        return false; }
    boolean chatExposed() { return chatExposureTick > 0
            && tickCount - chatExposureTick <= 2
            && Minecraft.getInstance().gui.screen() instanceof ChatScreen; }
    boolean rosterExposed() { return rosterScreen != null
            && rosterScreen == Minecraft.getInstance().gui.screen()
            && rosterExposureTick > 0
            && tickCount - rosterExposureTick <= 2; }
    boolean neighborInformationExposed() { return neighborInformationScreen != null
            && neighborInformationScreen == Minecraft.getInstance().gui.screen()
            && neighborInformationTick > 0
            && tickCount - neighborInformationTick <= 2; }
    /**
     * Builds on inventoryExposed, so the stored board screen must also be a freshly stamped
     * VeiledScreen; both stamps must fall within their two-tick windows.
     */
    boolean executionBoardExposed() { return inventoryExposed()
            && executionBoardScreen == Minecraft.getInstance().gui.screen()
            && executionBoardTick > 0
            && tickCount - executionBoardTick <= 2; }
    /**
     * Needs the action surface, the same screen instance, the recorded handle still listed in
     * visibleLimitedHandles, and a matching ability in the view that is available now with
     * usesRemaining of zero or more.
     */
    boolean limitedAbilityExposed(PlayerGameView view) { return actionSurfaceExposed()
            && limitedAbilityScreen == Minecraft.getInstance().gui.screen()
            && limitedAbilityHandle != null
            && visibleLimitedHandles.contains(limitedAbilityHandle)
            && limitedAbilityTick > 0
            && tickCount - limitedAbilityTick <= 2
            && view.abilities().stream().anyMatch(ability ->
            limitedAbilityHandle.equals(ability.instanceId())
                    && ability.availableNow()
                    && ability.usesRemaining() >= 0); }
    boolean voteModifierExposed() { return voteModifierScreen != null
            && voteModifierScreen == Minecraft.getInstance().gui.screen()
            && voteModifierTick > 0
            && tickCount - voteModifierTick <= 2; }
    boolean referenceLinkExposed() { return referenceDetailScreen != null
            && referenceDetailScreen == Minecraft.getInstance().gui.screen()
            && referenceLinkExposureTick > 0
            && tickCount - referenceLinkExposureTick <= 2; }
    boolean roleDetailExposed() { return roleDetailScreen != null
            && roleDetailScreen == Minecraft.getInstance().gui.screen()
            && roleDetailExposureTick > 0
            && tickCount - roleDetailExposureTick <= 2; }
    boolean notebookExposed() { return notebookExposureTick > 0
            && tickCount - notebookExposureTick <= 2
            && Minecraft.getInstance().gui.screen() instanceof NotebookScreen; }
    boolean shopExposed() { return shopExposureTick > 0
            && tickCount - shopExposureTick <= 2
            && Minecraft.getInstance().gui.screen() instanceof ShopScreen; }
    /**
     * Both the shop stamp and the cancellation stamp must be fresh; a fresh cancellation stamp
     * alone is not enough.
     */
    boolean shopCancellationExposed() { return shopExposed()
            && shopCancellationExposureTick > 0
            && tickCount - shopCancellationExposureTick <= 2; }
    boolean inventoryExposed() { return inventoryExposureTick > 0
            && tickCount - inventoryExposureTick <= 2
            && Minecraft.getInstance().gui.screen() instanceof VeiledScreen; }
    /**
     * Because && binds tighter than ||, a fresh inventory exposure suffices on its own; otherwise
     * the open screen must be an action selector with a fresh actionExposureTick.
     */
    boolean actionSurfaceExposed() { Screen screen = Minecraft.getInstance().gui.screen();
        return inventoryExposed()
                || screen != null && VeiledScreen.isActionSelector(screen)
                && actionExposureTick > 0
                && tickCount - actionExposureTick <= 2; }
    boolean bookControlExposed() { return inventoryExposed()
            && bookControlExposureTick > 0
            && tickCount - bookControlExposureTick <= 2; }

    /**
     * Gate for the setters: the runtime's participant record must not be ended and must match the
     * view's match, the viewer id and the session token, with the player not observing. Room
     * epochs must be equal, both null when there is no room view; with a room, its surface must be
     * ACTIVE_PARTICIPANT and its match the tracked match.
     */
    boolean currentParticipant() {
        PlayerGameView view = ClientGameState.view();
        RoomView room = ClientRoomState.view();
        return !runtime.participant.ended && runtime.participant.match != null && view != null
                && runtime.participant.match.equals(view.matchId())
                && view.selfId().equals(runtime.participant.viewer)
                && ClientRoomSession.token().equals(runtime.participant.connection)
                && !ClientAudienceState.observing()
                && Objects.equals(runtime.participant.roomEpoch,
                room == null ? null : room.roomEpoch())
                && (room == null || room.surface() == PlayerSurface.ACTIVE_PARTICIPANT
                && runtime.participant.match.equals(room.matchId())); }

    /**
     * Any stored reference to the screen being initialized is cleared, so identity-based checks
     * fail until the matching visible method stamps it again; the stamped ticks themselves are
     * kept.
     */
    void screenInitialized(Screen screen) {
        if (roleDetailScreen == screen) roleDetailScreen = null;
        if (rosterScreen == screen) rosterScreen = null;
        if (neighborInformationScreen == screen) neighborInformationScreen = null;
        if (executionBoardScreen == screen) executionBoardScreen = null;
        if (limitedAbilityScreen == screen) limitedAbilityScreen = null;
        if (voteModifierScreen == screen) voteModifierScreen = null;
        if (referenceDetailScreen == screen) referenceDetailScreen = null;
        if (physicalDocument != null && physicalDocument.screen() == screen) physicalDocument = null; }

    void itemPickupVisible() { if (currentParticipant()) pickupExposureTick = tickCount; }
    void itemActionsVisible() { if (currentParticipant()) itemActionsExposureTick = tickCount; }
    /**
     * The given match id must equal the tracked match besides passing the participant check; a
     * null id is ignored.
     */
    void itemThrowStarted(UUID matchId) { if (matchId != null
            && matchId.equals(runtime.participant.match) && currentParticipant())
        itemThrowExposureTick = tickCount; }
    /**
     * Records only when the given screen is the one open now, and replaces any earlier document
     * exposure rather than keeping several.
     */
    void physicalDocumentVisible(Screen screen, UUID matchId, UUID documentId, long revision) {
        if (screen != null && screen == Minecraft.getInstance().gui.screen()
                && matchId != null && matchId.equals(runtime.participant.match)
                && documentId != null && revision >= 0 && currentParticipant())
            physicalDocument = new DocumentExposure(screen, documentId, revision, tickCount); }
    void chatAudienceVisible() { if (currentParticipant()) chatExposureTick = tickCount; }
    /**
     * Captures whichever screen is open at call time; if none is open it stores null and
     * rosterExposed stays false.
     */
    void rosterVisible() { if (currentParticipant()) {
        rosterScreen = Minecraft.getInstance().gui.screen();
        rosterExposureTick = tickCount; } }
    void neighborInformationVisible() { if (currentParticipant()) {
        neighborInformationScreen = Minecraft.getInstance().gui.screen();
        neighborInformationTick = tickCount; } }
    void executionBoardVisible(UUID matchId) { if (matchId != null
            && matchId.equals(runtime.participant.match) && currentParticipant()) {
        executionBoardScreen = Minecraft.getInstance().gui.screen();
        executionBoardTick = tickCount; } }
    /**
     * A null handle is ignored, leaving any earlier handle, screen and tick in place.
     */
    void limitedAbilityVisible(UUID handle) { if (handle != null && currentParticipant()) {
        limitedAbilityScreen = Minecraft.getInstance().gui.screen();
        limitedAbilityHandle = handle;
        limitedAbilityTick = tickCount; } }
    void voteModifierVisible() { if (currentParticipant()) {
        voteModifierScreen = Minecraft.getInstance().gui.screen();
        voteModifierTick = tickCount; } }
    /**
     * Remembers the workspace token without a tick; a later referenceDetailVisible must pass this
     * exact instance, compared with ==, before the link counts.
     */
    void referenceLinkOpened(BookWorkspaceToken workspace) {
        if (currentParticipant()) referenceWorkspace = workspace; }
    void referenceDetailVisible(BookWorkspaceToken workspace) {
        if (workspace != null && workspace == referenceWorkspace && currentParticipant()) {
            referenceDetailScreen = Minecraft.getInstance().gui.screen();
            referenceLinkExposureTick = tickCount; } }
    /**
     * Also compares by identity, against currentWorkspace; a null or different token leaves
     * bookWorkspaceTick unchanged.
     */
    void bookWorkspaceVisible(BookWorkspaceToken workspace) {
        if (workspace != null && workspace == currentWorkspace
                && currentParticipant()) bookWorkspaceTick = tickCount; }
    void shopVisible() { if (currentParticipant()) shopExposureTick = tickCount; }
    void shopCancellationVisible() { if (currentParticipant())
        shopCancellationExposureTick = tickCount; }
    void notebookVisible(UUID matchId) { if (matchId != null
            && matchId.equals(runtime.participant.match) && currentParticipant())
        notebookExposureTick = tickCount; }
    /**
     * Stamps only when a map viewer is already the open screen, matching the instanceof test in
     * mapExposed.
     */
    void mapVisible() { if (currentParticipant() && Minecraft.getInstance().gui.screen()
            instanceof MapViewerScreen)
        mapExposureTick = tickCount; }
}

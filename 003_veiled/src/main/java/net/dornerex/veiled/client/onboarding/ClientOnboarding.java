/*
 * Shows onboarding captions on the client and decides, once per client tick, which single clip is
 * active for the participant, the observer, the match recap or an auxiliary surface. All state
 * sits in one static OnboardingRuntime tied to the current room-session token; a different token
 * discards the runtime and builds a fresh one. Screen hooks and the public report methods write
 * anchors and exposure stamps into that runtime. The end-of-tick listener reads them to complete,
 * cancel, pre-empt or start clips. register must run before the first tick, because tick drains
 * the key mappings that register assigns. quiesce sets stopping, after which every hook and tick
 * does nothing.
 */
package net.dornerex.veiled.client.onboarding;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiPredicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.onboarding.model.OnboardingScope;
import net.dornerex.veiled.client.screen.book.BookWorkspaceToken;
import net.dornerex.veiled.client.screen.diagram.DiagramInteractionController;
import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.lwjgl.sdl.SDLScancode;

/**
 * Client-side coordinator for onboarding captions.
 *
 * <p>Registers the onboarding key mappings and screen hooks, records what the current screens expose and decides
 * which clip is presented for the participant, observer, recap or auxiliary surfaces.</p>
 */
public final class ClientOnboarding {
    /**
     * Set by quiesce and never cleared here. While true, currentRuntime yields null, tick returns
     * at once and participantViewAccepted ignores snapshots, so every entry point stops touching
     * the runtime.
     */
    private static boolean stopping;
    /**
     * Cached by the first quiesce call so later calls hand back the same future instead of
     * clearing again.
     */
    private static java.util.concurrent.CompletableFuture<Void> shutdown;
    /**
     * Assigned in register; tick calls consumeClick on these three mappings unconditionally, so
     * ticking before register would dereference null.
     */
    private static KeyMapping skip;
    private static KeyMapping replayKey;
    private static KeyMapping settings;
    /**
     * The single runtime for the current session token. It is null before the first tick or
     * snapshot and after clear. Hooks that check currentRuntime() go on to read this field
     * directly, which is the same instance at that point.
     */
    private static OnboardingRuntime runtime;

    /** Returns the active runtime, creating a clean instance when the session token has changed. */
    private static OnboardingRuntime runtime() {
        // Unlike currentRuntime, this ignores stopping and never returns null; it is used by tick,
        // which checks stopping itself.
        return runtimeFor(ClientRoomSession.token());
    }

    /**
     * Returns the runtime for the given session token, replacing the previous runtime when the token differs.
     */
    static OnboardingRuntime runtimeFor(ClientRoomSession.Token token) {
        // A null token fails here instead of reaching the equals comparison below.
        java.util.Objects.requireNonNull(token, "token");
        // A different token means a new connection or room session. clear closes the old runtime
        // so its exposures, anchors and audio do not carry over before the fresh instance is
        // built.
        if (runtime != null && !runtime.token.equals(token)) {
            clear();
        }
        if (runtime == null) {
            runtime = new OnboardingRuntime(token);
        }
        return runtime;
    }

    /** Returns the runtime only while not stopping and while it belongs to the current session token. */
    static OnboardingRuntime currentRuntime() {
        // Never creates a runtime. Screen hooks and report methods use this, so only tick and
        // participantViewAccepted (through runtimeFor) bring a runtime into existence.
        return !stopping && runtime != null && runtime.token.equals(ClientRoomSession.token()) ? runtime : null;
    }

    private ClientOnboarding() {
    }

    /**
     * Registers the onboarding key mappings, lifecycle and tick listeners, the HUD caption and the screen hooks.
     */
    public static void register() {
        // Groups the three shortcuts under the mod's onboarding category, with skip, replay and
        // settings defaulting to F8, F9 and F10.
        var onboarding = KeyMapping.Category.register(Veiled.id("onboarding"));
        skip = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.veiled.onboarding_skip", InputConstants.Type.KEYBOARD, SDLScancode.SDL_SCANCODE_F8, onboarding));
        replayKey = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.veiled.onboarding_replay", InputConstants.Type.KEYBOARD, SDLScancode.SDL_SCANCODE_F9, onboarding));
        settings = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key.veiled.onboarding_settings", InputConstants.Type.KEYBOARD, SDLScancode.SDL_SCANCODE_F10, onboarding));
        OnboardingTracks.register();
        // Progress is loaded once the client has started; until then the PROGRESS.loaded() checks
        // in tick, selectorChanged and the branch methods keep clips from starting.
        ClientLifecycleEvents.CLIENT_STARTED.register(OnboardingTriggers.PROGRESS::load);
        ClientTickEvents.END_CLIENT_TICK.register(ClientOnboarding::tick);
        // The HUD path draws the caption only while no screen is open, and open screens draw it
        // from their afterExtract hook, so each frame has one drawing path. No controls and zero
        // mouse and partial-tick values are passed because no screen hosts interactive controls
        // here.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, Veiled.id("onboarding"), (graphics, _) -> {
            Minecraft client = Minecraft.getInstance();
            if (client.gui.screen() == null) {
                OnboardingCaptionRenderer.render(currentRuntime(), client, graphics, skip, null, 0, 0, 0);
            }
        });
        // Runs on every screen init, including re-inits of the same screen. The new layout makes
        // stored anchors and layout-deferred clips stale, so both are reset. Each initialised
        // screen gets its own caption controls, captured by the listeners below.
        ScreenEvents.AFTER_INIT.register((client, screen, _, _) -> {
            var current = currentRuntime();
            if (current != null) {
                runtime.exposures.screenInitialized(screen);
                runtime.anchors.invalidate();
                runtime.layoutDeferred.clear();
            }
            var controls = new OnboardingCaptionControls(screen);
            // Removal always hides this screen's controls. Anchors are invalidated only when the
            // removed screen is the surface the runtime tracks, so closing an unrelated screen
            // leaves them in place.
            ScreenEvents.remove(screen).register(removedScreen -> {
                controls.hide();
                if (currentRuntime() != null && runtime.surface == removedScreen) {
                    runtime.anchors.invalidate();
                }
            });
            // Controls are hidden before every frame so only those the renderer shows again stay
            // visible. Anchor collection starts a new frame only for the installed screen, because
            // listeners stay attached to screens that are no longer shown.
            ScreenEvents.beforeExtract(screen).register((shown, graphics, mouseX, mouseY, partialTick) -> {
                controls.hide();
                if (client.gui.screen() == shown && currentRuntime() != null) {
                    runtime.anchors.beginFrame();
                }
            });
            ScreenEvents.afterExtract(screen).register((shown, graphics, mouseX, mouseY, partialTick) -> {
                // Listeners live as long as their Screen, so only the installed screen renders the caption.
                if (client.gui.screen() == shown) {
                    OnboardingCaptionRenderer.render(currentRuntime(), client, graphics, skip, controls, mouseX, mouseY, partialTick);
                }
            });
        });
        // Skip and replay presses are also routed through the input gate, which calls back into
        // dismiss and replay; tick handles the same keys only while no screen is open.
        OnboardingInputGate.register(skip, replayKey, new OnboardingInputGate.Hooks(ClientOnboarding::dismiss, ClientOnboarding::replay));
    }

    /**
     * Records the bounds of the role-navigation link for the screen currently installed in Minecraft.
     */
    public static void roleLinkAnchor(Screen screen, java.util.List<UiRect> bounds, AbstractWidget widget,
                                      java.util.function.BiPredicate<Double, Double> clicked) {
        if (currentRuntime() == null) {
            return;
        }
        // Bounds reported by a screen that is not the installed one are ignored, so anchors always
        // describe what is on screen.
        if (screen != Minecraft.getInstance().gui.screen()) {
            return;
        }
        // The role link is stored with its widget and click predicate as well as its rectangles,
        // unlike the plain-rectangle anchors below.
        runtime.anchors.put(OnboardingAnchors.Id.ROLE_LINK, screen, bounds, widget, clicked);
    }

    /**
     * Drops the role-link anchor and the layout-deferred clips after the current screen changed its layout.
     */
    public static void roleLinkLayoutChanged(Screen screen) {
        if (currentRuntime() == null || screen != Minecraft.getInstance().gui.screen()) {
            return;
        }
        // Removing the anchor makes the screen report it again from the new layout. Clearing
        // layoutDeferred lets clips whose layout failed try again.
        runtime.anchors.remove(OnboardingAnchors.Id.ROLE_LINK);
        runtime.layoutDeferred.clear();
    }

    /**
     * Publishes the seating, action, book and target regions of the current inventory screen together.
     */
    public static void inventoryAnchors(Screen screen, UiRect seating, UiRect actions, UiRect book, UiRect board) {
        if (currentRuntime() == null) {
            return;
        }
        if (screen != Minecraft.getInstance().gui.screen()) {
            return;
        }
        // The inventory stamp is taken only during a live, unended match, so inventoryExposed
        // cannot complete onboarding steps outside a match.
        if (runtime.participant.match != null && !runtime.participant.ended) {
            runtime.exposures.inventoryExposureTick = runtime.exposures.tickCount;
        }
        // All four regions are written in one call, so they always come from the same layout pass
        // of the same screen.
        runtime.anchors.put(OnboardingAnchors.Id.SEATS, screen, seating);
        runtime.anchors.put(OnboardingAnchors.Id.ACTIONS, screen, actions);
        runtime.anchors.put(OnboardingAnchors.Id.BOOK, screen, book);
        runtime.anchors.put(OnboardingAnchors.Id.TARGET, screen, board);
        // The book control counts as exposed only when its region was reported.
        if (book != null) {
            runtime.exposures.bookControlExposureTick = runtime.exposures.tickCount;
        }
    }

    /** Records the active selector bounds so ability discovery follows rendered action navigation. */
    public static void navigationAnchor(Screen screen, AbstractWidget selected) {
        if (currentRuntime() == null || screen != Minecraft.getInstance().gui.screen()) {
            return;
        }
        // A missing, hidden or inactive selected widget yields an empty list. Otherwise one
        // rectangle is built from the widget's edges; a widget at x 10, y 20 with right 60 and
        // bottom 40 gives UiRect(10, 20, 60, 40).
        java.util.List<UiRect> bounds = selected == null || !selected.visible || !selected.active
                ? java.util.List.of()
                : java.util.List.of(new UiRect(selected.getX(), selected.getY(), selected.getRight(), selected.getBottom()));
        // The selector anchor keeps the widget but has no click predicate.
        runtime.anchors.put(OnboardingAnchors.Id.SELECTOR, screen, bounds, selected, null);
    }

    /** Publishes a self-seat bounds snapshot only for the currently active screen. */
    public static void selfSeatAnchor(Screen screen, UiRect self) {
        if (currentRuntime() == null) {
            return;
        }
        if (screen != Minecraft.getInstance().gui.screen()) {
            return;
        }
        runtime.anchors.put(OnboardingAnchors.Id.SELF_SEAT, screen, self);
    }

    /**
     * Records that the match recap is shown on the screen currently installed in Minecraft.
     */
    public static void recapVisible(Screen screen) {
        if (currentRuntime() == null || screen != Minecraft.getInstance().gui.screen()) {
            return;
        }
        // The recap exposure is stamped with the current tick count, which currentRecap later
        // receives together with the then-current count.
        runtime.audience.exposeRecap(screen, runtime.exposures.tickCount);
    }

    /**
     * Updates the tracked surface when Minecraft installs another top-level screen.
     *
     * <p>A different screen instance stops the current presentation output, clears deferred passive clips and
     * anchors, and may mark that a book workspace was left.</p>
     */
    public static void screenChanged(Screen screen) {
        if (currentRuntime() == null) {
            return;
        }
        // Compared by identity, so installing the same screen instance again does not reset the
        // presentation.
        if (runtime.surface != screen) {
            runtime.surface = screen;
            runtime.scheduler.surfaceChanged();
            runtime.layoutDeferred.clear();
            if (runtime.controls != null) {
                runtime.controls.hide();
            }
            // Audio stops and audioAttempted is reset so narration can be attempted again on the
            // new surface.
            runtime.stopAudio();
            runtime.audioAttempted = false;
            // Passive clips deferred on the previous surface do not carry over to the new one.
            runtime.deferredPassive.clear();
            runtime.anchors.invalidate();
            // rendered is cleared so acknowledge cannot act on a caption drawn for the previous
            // surface.
            runtime.rendered = false;
        }
        // A recorded physical document is forgotten once its screen is no longer the installed
        // one.
        if (runtime.exposures.physicalDocument != null && runtime.exposures.physicalDocument.screen() != screen) {
            runtime.exposures.physicalDocument = null;
        }
        // Leaving a book workspace while the role is visible is remembered as a pending workspace exit.
        var nextWorkspace = BookWorkspaceToken.of(screen);
        // The workspace tokens are compared by identity. A pending exit is recorded only during a
        // live match with the role visible; the inventory branch of tick clears it again.
        if (runtime.exposures.currentWorkspace != null && runtime.exposures.currentWorkspace != nextWorkspace
                && runtime.participant.match != null && !runtime.participant.ended && runtime.exposures.roleVisible) {
            runtime.exposures.workspaceExitPending = true;
        }
        // Updated on every call, even when the screen did not change.
        runtime.exposures.currentWorkspace = nextWorkspace;
    }

    /**
     * Records that the observer reached the spectator portal.
     *
     * <p>Only arms the portal clip while it is not yet covered and the observer session and connection still
     * match the tracked observer.</p>
     */
    public static void observerPortalEncountered() {
        // Once the portal clip counts as covered, the flag is never armed again.
        if (currentRuntime() == null || OnboardingTriggers.PROGRESS.covered("observer.portal")) {
            return;
        }
        // The flag is set only when the tracked observer session equals the live one and the
        // tracked connection equals the current token. tickObserver consumes it when it starts the
        // portal clip.
        if (runtime.audience.observerSession != null
                && runtime.audience.observerSession.equals(ClientAudienceState.observerSessionId())
                && ClientRoomSession.token().equals(runtime.audience.observerConnection)) {
            runtime.audience.observerPortalEncountered = true;
        }
    }

    /**
     * Captures the action controls currently visible for the participant, including the targeting topic of an
     * ability that is waiting for its first selection.
     */
    public static void actionControlsVisible(DiagramInteractionController interaction, java.util.Set<String> actions,
                                             boolean ability, boolean prompt, Set<UUID> visibleActions) {
        if (currentRuntime() == null) {
            return;
        }
        if (runtime.participant.match == null || runtime.participant.ended) {
            return;
        }
        // Every field below is overwritten on each report, so the exposures always reflect the
        // latest rendered controls of a live match.
        runtime.exposures.actionExposureTick = runtime.exposures.tickCount;
        // Set.copyOf stores unmodifiable copies and throws NullPointerException for a null set or
        // a null element.
        runtime.exposures.visibleActionTopics = Set.copyOf(actions);
        runtime.exposures.visibleAbilityControl = ability;
        runtime.exposures.visiblePromptControl = prompt;
        runtime.exposures.visibleLimitedHandles = Set.copyOf(visibleActions);
        // Reset on every report so a topic from an earlier ability does not linger; the handle
        // below is kept even when no topic applies.
        runtime.exposures.visibleTargetTopic = null;
        runtime.exposures.visibleTargetHandle = interaction.activeAbilityId();
        // A targeting topic is only exposed while nothing is selected or pending yet.
        if (interaction.activeAbilityId() != null && !interaction.pendingSubmission()
                && interaction.selectedCount() == 0 && interaction.targetSpec() != null) {
            runtime.exposures.visibleTargetTopic = switch (interaction.targetSpec().kind()) {
                case PLAYER -> "target.player";
                case PLAYER_LIST -> interaction.automaticallySubmitsCompleteList()
                        ? "target.list_auto" : "target.list";
                case PLAYER_ROLE_GUESS -> "target.player_role";
                case GUESS_LIST -> interaction.automaticallySubmitsCompleteList()
                        ? "target.guesses_auto" : "target.guesses";
                case ROLE -> "target.role";
                case PLAYER_DIRECTION -> "target.direction";
                // Target kinds not listed here expose no targeting topic.
                default -> null;
            };
        }
    }

    /** Records a practised list or guess selection for an ability of the current participant view. */
    public static void selectorChanged(java.util.UUID handle, boolean guesses, boolean automatic) {
        if (currentRuntime() == null) {
            return;
        }
        var last = ClientGameState.view();
        // Practice counts only after progress has loaded, in a live match, when the latest
        // snapshot belongs to the tracked match and connection and contains an ability with this
        // instance id.
        if (!OnboardingTriggers.PROGRESS.loaded() || handle == null || runtime.participant.ended || last == null
                || !last.matchId().equals(runtime.participant.match)
                || !ClientRoomSession.token().equals(runtime.participant.connection)
                || last.abilities().stream().noneMatch(action -> handle.equals(action.instanceId()))) {
            return;
        }
        // Two flags select one of four topics: guesses with automatic gives "target.guesses_auto",
        // neither gives "target.list".
        OnboardingTriggers.PROGRESS.practise(guesses
                ? automatic ? "target.guesses_auto" : "target.guesses"
                : automatic ? "target.list_auto" : "target.list");
    }

    /** Never suppresses a keyboard shortcut. */
    public static boolean suppressGameplayShortcut(Screen screen, KeyEvent ignored) {
        return false;
    }

    /** Never suppresses a mouse shortcut. */
    public static boolean suppressGameplayShortcut(Screen screen, MouseButtonEvent ignored) {
        return false;
    }

    /**
     * Applies an accepted participant snapshot.
     *
     * <p>A changed connection, match, viewer or room epoch resets the participant state; a changed role resets
     * the role exposures; an ended match cancels the active clip.</p>
     */
    public static void participantViewAccepted(PlayerGameView previous, PlayerGameView updated) {
        if (stopping) {
            return;
        }
        // runtimeFor is used instead of currentRuntime so that the first snapshot of a session
        // creates the runtime; stopping is checked above because runtimeFor ignores it.
        ClientRoomSession.Token connection = ClientRoomSession.token();
        runtimeFor(connection);
        RoomView room = ClientRoomState.view();
        // Without a room view the epoch is null, and Objects.equals then treats null and null as
        // the same epoch.
        UUID roomEpoch = room == null ? null : room.roomEpoch();
        // The identity is stable only if the connection, match, viewer and room epoch all equal
        // the tracked ones. Any difference treats the snapshot as belonging to a new participant.
        boolean stableIdentity = connection.equals(runtime.participant.connection)
                && updated.matchId().equals(runtime.participant.match)
                && updated.selfId().equals(runtime.participant.viewer)
                && java.util.Objects.equals(roomEpoch, runtime.participant.roomEpoch);
        if (!stableIdentity) {
            // The active clip is cancelled before the participant state is cleared. The new
            // identity is then recorded, and screenChanged runs for the installed screen so
            // workspace and document tracking start from it.
            cancelActive();
            runtime.clearParticipant();
            runtime.participant.connection = connection;
            runtime.participant.match = updated.matchId();
            runtime.participant.viewer = updated.selfId();
            runtime.participant.roomEpoch = roomEpoch;
            screenChanged(Minecraft.getInstance().gui.screen());
        }
        // The role key joins id and team, e.g. "seer:village", so a team change with the same role
        // id also counts as a change.
        String role = updated.ownRole() == null ? null : updated.ownRole().id() + ":" + updated.ownRole().team();
        if (!java.util.Objects.equals(runtime.participant.role, role)) {
            // identityChanged is raised only when one non-null role replaces another within a
            // stable identity; the first role after a reset is simply recorded.
            if (stableIdentity && runtime.participant.role != null && role != null) {
                runtime.participant.identityChanged = true;
                cancelActive();
            }
            runtime.participant.role = role;
            // A new role has to be seen, read and reached through the link again, so all three
            // role exposures restart.
            runtime.exposures.roleVisible = false;
            runtime.exposures.roleReadVisible = false;
            runtime.exposures.roleLinkFollowed = false;
        }
        // An ended match cancels the clip and returns before revive and night tracking, which only
        // matter during play.
        if (updated.result() != null || updated.phase() == MatchPhase.GAME_END) {
            runtime.participant.ended = true;
            cancelActive();
            return;
        }
        // revived is set when a stable participant goes from dead in the previous snapshot to
        // alive now, and is cleared whenever the participant is dead.
        if (stableIdentity && previous != null && !previous.alive() && updated.alive()) {
            runtime.participant.revived = true;
        }
        if (!updated.alive()) {
            runtime.participant.revived = false;
        }
        // Night input going from pending to not pending within the same night marks the night as completed.
        if (stableIdentity && previous != null && previous.matchId().equals(updated.matchId())
                && previous.selfId().equals(updated.selfId()) && previous.round() == updated.round()
                && OnboardingMatchContext.isNight(previous) && OnboardingMatchContext.isNight(updated)
                && ClientNightInput.from(previous).pending()
                && !ClientNightInput.from(updated).pending()) {
            runtime.participant.nightCompleted = true;
        }
        // The flag therefore lasts only while snapshots stay in the night with nothing pending;
        // day or new pending input clears it.
        if (!OnboardingMatchContext.isNight(updated) || ClientNightInput.from(updated).pending()) {
            runtime.participant.nightCompleted = false;
        }
    }

    /**
     * Records which letter is visible and whether it shows the role, team dossier or safe claims.
     */
    public static void letterVisible(LetterKind kind) {
        if (currentRuntime() == null) {
            return;
        }
        if (runtime.participant.match == null || runtime.participant.ended) {
            return;
        }
        // Kind and tick are recorded for every letter, but only the three kinds below raise a
        // visibility flag.
        runtime.exposures.exposedLetter = kind;
        runtime.exposures.letterExposureTick = runtime.exposures.tickCount;
        switch (kind) {
            case ROLE -> {
                runtime.exposures.roleVisible = true;
                // The role letter counts both as the role being visible and as it being readable.
                runtime.exposures.roleReadVisible = true;
            }
            case TEAM_DOSSIER -> runtime.exposures.teamLetterVisible = true;
            case SAFE_CLAIMS -> runtime.exposures.safeClaimsVisible = true;
        }
    }

    /**
     * Records that the participant's own role detail is visible and completes the role-reading clip when it was
     * reached through the role link.
     */
    public static void roleDetailVisible(String roleId) {
        if (currentRuntime() == null) {
            return;
        }
        PlayerGameView last = ClientGameState.view();
        // Only the participant's own role in the tracked match and connection counts; details of
        // other roles are ignored.
        if (runtime.participant.ended || last == null
                || !last.matchId().equals(runtime.participant.match)
                || !ClientRoomSession.token().equals(runtime.participant.connection)
                || last.ownRole() == null || !last.ownRole().id().equals(roleId)) {
            return;
        }
        runtime.exposures.roleDetailExposureTick = runtime.exposures.tickCount;
        runtime.exposures.roleDetailScreen = Minecraft.getInstance().gui.screen();
        // Having followed the link earlier practises role.read and consumes the flag. An active
        // role.read clip waiting for the link is also practised and then cancelled.
        if (runtime.exposures.roleLinkFollowed) {
            OnboardingTriggers.PROGRESS.practise("role.read");
            runtime.exposures.roleLinkFollowed = false;
        }
        if (runtime.waitingForRoleLink && "role.read".equals(runtime.active)) {
            OnboardingTriggers.PROGRESS.practise("role.read");
            cancelActive();
        }
    }

    /** Records that the visible role letter's dedicated navigation link was clicked. */
    public static void roleLinkSelected(String roleId) {
        if (currentRuntime() == null) {
            return;
        }
        var last = ClientGameState.view();
        if (last == null || !last.matchId().equals(runtime.participant.match)
                || last.ownRole() == null
                || !last.ownRole().id().equals(roleId)
                || !ClientRoomSession.token().equals(runtime.participant.connection)) {
            return;
        }
        // The flag is consumed by roleDetailVisible. An active role.read clip is cancelled right
        // away because the participant has already acted on it.
        runtime.exposures.roleLinkFollowed = true;
        if ("role.read".equals(runtime.active)) {
            cancelActive();
        }
    }

    /**
     * Marks the participant or observed match as ended when its id matches and cancels the active clip.
     */
    public static void matchEnded(UUID matchId) {
        if (currentRuntime() == null) {
            return;
        }
        // The two ids are checked independently, so one end message can end both the participant
        // and the observer state.
        if (matchId != null && matchId.equals(runtime.participant.match)) {
            runtime.participant.ended = true;
            cancelActive();
        }
        if (matchId != null && matchId.equals(runtime.audience.observerMatch)) {
            runtime.audience.observerEnded = true;
            cancelActive();
        }
    }

    /**
     * Stops onboarding and returns a future completing once progress and tracks have quiesced.
     *
     * <p>Later calls return the same future.</p>
     */
    public static java.util.concurrent.CompletableFuture<Void> quiesce() {
        // Repeated calls reuse the first future and do not clear again.
        if (shutdown != null) {
            return shutdown;
        }
        // stopping is raised before clear, so from here on every hook sees no runtime and tick
        // returns at once.
        stopping = true;
        clear();
        // The combined future completes when both progress and tracks have quiesced, and completes
        // exceptionally if either does.
        shutdown = java.util.concurrent.CompletableFuture.allOf(
                OnboardingTriggers.PROGRESS.quiesce(), OnboardingTracks.quiesce());
        return shutdown;
    }

    /** Closes and drops the current runtime. */
    public static void clear() {
        // The runtime is closed before the field is dropped, so its resources end with it.
        if (runtime != null) {
            runtime.close();
        }
        runtime = null;
    }

    private static void tick(Minecraft client) {
        if (stopping) {
            return;
        }
        // Creates a runtime or replaces one from another session before any state is touched;
        // every exposure tick compares against the count incremented next.
        runtime();
        runtime.exposures.tickCount++;
        // A clip whose layout failed goes into layoutDeferred. The selection paths skip it until a
        // screen init, a layout-change report, a screen change or a resource reload clears that
        // set.
        if (runtime.layoutFailed && runtime.active != null) {
            // A clip whose layout failed waits until the layout changes.
            runtime.layoutDeferred.add(runtime.active);
            cancelActive();
        }
        runtime.layoutFailed = false;
        // A new track generation, e.g. after a resource reload, cancels the clip and clears layout
        // deferrals before the new generation is recorded.
        if (runtime.resourceGeneration != OnboardingTracks.generation()) {
            cancelActive();
            runtime.layoutDeferred.clear();
            runtime.resourceGeneration = OnboardingTracks.generation();
        }
        // Every 400 ticks, about 20 seconds at the standard 20 ticks per second, progress gets
        // another chance through retry.
        if (runtime.exposures.tickCount % 400 == 0) {
            OnboardingTriggers.PROGRESS.retry();
        }
        // Every queued click is drained, even when it cannot be used.
        while (settings.consumeClick()) {
            if (client.gui.screen() == null && OnboardingTriggers.PROGRESS.loaded()
                    && OnboardingPolicy.visible(client)
                    && OnboardingShortcutPolicy.available(settings)) {
                client.gui.setScreen(new OnboardingSettingsScreen(null));
            }
        }
        while (skip.consumeClick()) {
            if (client.gui.screen() == null && OnboardingShortcutPolicy.available(skip)) {
                dismiss();
            }
        }
        while (replayKey.consumeClick()) {
            if (client.gui.screen() == null && OnboardingShortcutPolicy.available(replayKey)) {
                replay();
            }
        }
        // A replay requested from the settings screen waits until that screen is gone and is then
        // attempted once.
        if (runtime.replayRequested && !(client.gui.screen() instanceof OnboardingSettingsScreen)) {
            runtime.replayRequested = false;
            replay();
        }
        // The settings screen suppresses all presentation and ends the tick before any other
        // branch runs.
        if (client.gui.screen() instanceof OnboardingSettingsScreen) {
            // Nothing is presented while the settings screen is open.
            cancelActive();
            runtime.rendered = false;
            return;
        }
        // The recap takes precedence unless a match result is still in progress.
        if (runtime.audience.currentRecap(client, runtime.exposures.tickCount) && !resultInProgress()) {
            tickRecap(client);
            return;
        }
        if (ClientAudienceState.observing()) {
            tickObserver(client);
            return;
        }
        if (tickAuxiliarySurface(client)) {
            return;
        }
        // The first participant tick after observing drops the observer state and its clip.
        if (runtime.audience.observerSession != null) {
            runtime.audience.clearObserver();
            cancelActive();
        }
        PlayerGameView last = ClientGameState.view();
        RoomView room = ClientRoomState.view();
        // The participant path requires loaded and enabled progress, loaded tracks, a snapshot of
        // the tracked unended match on the current connection and an unchanged room epoch. A room
        // view, if present, must show the active-participant surface for the same match; without
        // one the room condition passes.
        if (!OnboardingTriggers.PROGRESS.loaded() || !OnboardingTriggers.PROGRESS.preference("enabled")
                || OnboardingTracks.generation() == 0L
                || last == null || runtime.participant.ended || runtime.participant.match == null
                || !runtime.participant.match.equals(last.matchId())
                || !runtime.participant.connection.equals(ClientRoomSession.token())
                || ClientAudienceState.observing()
                || !Objects.equals(runtime.participant.roomEpoch, room == null ? null : room.roomEpoch())
                || room != null && (room.surface() != PlayerSurface.ACTIVE_PARTICIPANT
                || !runtime.participant.match.equals(room.matchId()))) {
            cancelActive();
            runtime.rendered = false;
            return;
        }
        // While a UI error is pending, nothing is presented unless an error.inbox surface exposure
        // exists.
        if (ClientUiState.lastError() != null && runtime.surfaces.current("error.inbox") == null) {
            cancelActive();
            runtime.rendered = false;
            return;
        }
        // Required input cancels only clips not allowed during it; the tick continues so an
        // allowed clip can still be chosen.
        if (OnboardingPolicy.requiredInput(last) && runtime.active != null
                && !OnboardingPolicy.allowedDuringRequiredInput(runtime.active)) {
            cancelActive();
            runtime.rendered = false;
        }
        // The book counts as opened within two ticks of its workspace stamp: a stamp of 100
        // practises book.open at tick 101 or 102, not at 103. A stamp of 0 means never opened.
        if (runtime.exposures.currentWorkspace != null && runtime.exposures.bookWorkspaceTick > 0L
                && runtime.exposures.tickCount - runtime.exposures.bookWorkspaceTick <= 2L) {
            if (!OnboardingTriggers.PROGRESS.practised("book.open")) {
                OnboardingTriggers.PROGRESS.practise("book.open");
            }
            if ("book.open".equals(runtime.active)) {
                cancelActive();
            }
        }
        // An exposed inventory practises inventory.open, clears a pending workspace exit and
        // completes either inventory prompt.
        if (runtime.exposures.inventoryExposed()) {
            if (!OnboardingTriggers.PROGRESS.practised("inventory.open")) {
                OnboardingTriggers.PROGRESS.practise("inventory.open");
            }
            runtime.exposures.workspaceExitPending = false;
            // An open inventory also completes the night inventory prompt.
            if ("inventory.open".equals(runtime.active)
                    || "night.open_inventory".equals(runtime.active)) {
                cancelActive();
            }
        }
        // ability.find completes only when its occurrence waits for interaction, the installed
        // screen is an action selector and the action surface was exposed.
        if ("ability.find".equals(runtime.active) && runtime.scheduler.waitsForInteraction(runtime.activeToken)
                && VeiledScreen.isActionSelector(client.gui.screen()) && runtime.exposures.actionSurfaceExposed()) {
            OnboardingTriggers.PROGRESS.practise("ability.find");
            cancelActive();
        }
        // Retired targets are kept only for the current round.
        runtime.participant.retiredTargets.removeIf(target -> target.round() != last.round());
        // An active occurrence that is no longer current is cancelled; its target is retired once the ability
        // no longer waits for a selection.
        if (runtime.active != null && (runtime.activeToken == 0L || !runtime.scheduler.current(runtime.activeToken, last))) {
            // The target is retired only if no ability with its handle is still available,
            // unselected and unlocked. The list is capped at 128 entries.
            if (runtime.participant.activeTarget != null
                    && runtime.participant.retiredTargets.size() < 128
                    && last.abilities().stream().noneMatch(action -> action.instanceId().equals(
                    runtime.participant.activeTarget.handle()) && action.availableNow()
                    && action.selectedTarget() == null && !action.selectionLocked())) {
                runtime.participant.retiredTargets.add(runtime.participant.activeTarget);
            }
            cancelActive();
        }
        // The scheduler is reconciled with this tick's candidates before the urgent check, so
        // readiness reflects the current snapshot.
        runtime.scheduler.reconcile(last, runtime.triggers.candidates(last, client));
        String urgent = runtime.triggers.urgentCandidate(last);
        // A ready urgent clip replaces any different active clip immediately instead of waiting
        // for it to finish.
        if (urgent != null && !urgent.equals(runtime.active)
                && runtime.scheduler.ready(urgent, last, client)) {
            cancelActive();
            startParticipant(last, urgent, OnboardingScheduler.Mode.AUTO);
        }
        // Recomputed every tick: waiting on the link requires guided navigation to be enabled and
        // a role-link anchor on the installed screen.
        if (runtime.waitingForNavigation && "role.read".equals(runtime.active)) {
            runtime.waitingForRoleLink = OnboardingTriggers.PROGRESS.preference("guidedNavigationEnabled")
                    && runtime.anchors.current(OnboardingAnchors.Id.ROLE_LINK, client.gui.screen()) != null;
        }
        // advance returns true when the presentation is over, and the clip is then cancelled.
        if (OnboardingPresentation.advance(runtime, client, activeCurrent(runtime, client))) {
            cancelActive();
        }
        // Cleared every tick; acknowledge acts only once rendered has been set true again after
        // this point.
        runtime.rendered = false;
        // No new clip starts while one is active or a loading overlay covers the game.
        if (runtime.active != null || client.gui.overlay() != null) {
            return;
        }
        String next = runtime.scheduler.next(last, client);
        if (next != null) {
            startParticipant(last, next, OnboardingScheduler.Mode.AUTO);
            // A target occurrence is remembered only for target clips with a visible target
            // handle, keyed by handle, round and clip so it can be retired later.
            runtime.participant.activeTarget = next.startsWith("target.")
                    && runtime.exposures.visibleTargetHandle != null
                    ? new OnboardingMatchContext.TargetOccurrence(runtime.exposures.visibleTargetHandle,
                    last.round(), next) : null;
            // A physical document is tied to the clip only for document.read.
            runtime.participant.activeDocument = next.equals("document.read") ? runtime.exposures.physicalDocument : null;
        }
    }

    private static void startParticipant(PlayerGameView view, String clip, OnboardingScheduler.Mode mode) {
        // start sets the clip fields first; the scheduler then returns the token that marks this
        // as a scheduled occurrence, which cancelActive resets to 0.
        start(clip, runtime.participant.scope());
        runtime.activeToken = runtime.scheduler.start(view, clip, mode);
    }

    private static void start(String clip, OnboardingScope scope) {
        runtime.active = clip;
        runtime.activeScope = scope;
        // Bumped on every start and every cancel, so each presentation has its own generation
        // value.
        runtime.presentationGeneration++;
        runtime.visibleTicks = 0;
    }

    private static boolean tickAuxiliarySurface(Minecraft client) {
        // Any auxiliary candidate claims the tick, even when none can start, so the participant
        // path does not run while such a surface is exposed.
        List<String> occurrences = runtime.surfaces.candidates(false);
        if (occurrences.isEmpty()) {
            return false;
        }
        // A participant clip is never passive-current, so it is cancelled here when an auxiliary
        // surface appears.
        if (runtime.active != null && !passivePresentationCurrent()) {
            cancelActive();
        }
        advancePassivePresentation(client);
        if (runtime.active == null && OnboardingTriggers.PROGRESS.loaded()
                && OnboardingTriggers.PROGRESS.preference("enabled")
                && OnboardingPolicy.visible(client)) {
            // The first candidate in list order with a current exposure, no deferral for its scope
            // and subject, no layout deferral, output available and no coverage starts. Its scope
            // and subject come from the exposure.
            occurrences.stream().filter(clip -> {
                        var exposure = runtime.surfaces.current(clip);
                        return exposure != null && !runtime.deferred(exposure.scope(), clip, exposure.subject())
                                && !runtime.layoutDeferred.contains(clip)
                                && OnboardingPresentation.hasOutput(clip, client)
                                && !OnboardingTriggers.PROGRESS.covered(clip);
                    })
                    .findFirst().ifPresent(clip -> {
                        var exposure = runtime.surfaces.current(clip);
                        start(clip, exposure.scope());
                        runtime.passiveSubject = exposure.subject();
                    });
        }
        return true;
    }

    /** True while the participant's or the observed match is in its end phase. */
    private static boolean resultInProgress() {
        PlayerGameView participant = ClientGameState.view();
        ClientObserverView observer = ClientAudienceState.view();
        // Either the participant's match or the observed match being in GAME_END is enough.
        return participant != null && participant.phase() == MatchPhase.GAME_END
                || observer != null && observer.match().phase() == MatchPhase.GAME_END;
    }

    private static void tickRecap(Minecraft client) {
        if (!OnboardingTriggers.PROGRESS.loaded() || !OnboardingTriggers.PROGRESS.preference("enabled")) {
            cancelActive();
            runtime.rendered = false;
            return;
        }
        // Any clip other than a current match.recap is cancelled, so the recap replaces a
        // participant clip.
        if (runtime.active != null && (!runtime.active.equals("match.recap")
                || !passivePresentationCurrent())) {
            cancelActive();
        }
        advancePassivePresentation(client);
        // The recap starts only when visible, not deferred for its scope, not layout-deferred,
        // with output available and not yet covered.
        if (runtime.active == null && OnboardingPolicy.visible(client)
                && !runtime.deferred(runtime.audience.recapScope, "match.recap", null)
                && !runtime.layoutDeferred.contains("match.recap")
                && OnboardingPresentation.hasOutput("match.recap", client)
                && !OnboardingTriggers.PROGRESS.covered("match.recap")) {
            start("match.recap", runtime.audience.recapScope);
        }
    }

    private static void tickObserver(Minecraft client) {
        UUID session = ClientAudienceState.observerSessionId();
        UUID match = ClientAudienceState.matchId();
        ClientRoomSession.Token connection = ClientRoomSession.token();
        ObserverMode mode = ClientAudienceState.mode();
        // A change in session, match, connection or mode starts a new observer session: deferred
        // passive clips, the replay target, a pending replay request and the portal flag are all
        // dropped.
        if (!java.util.Objects.equals(runtime.audience.observerSession, session)
                || !java.util.Objects.equals(runtime.audience.observerMatch, match)
                || !java.util.Objects.equals(runtime.audience.observerConnection, connection)
                || runtime.audience.observerMode != mode) {
            runtime.audience.observerSession = session;
            runtime.audience.observerMatch = match;
            runtime.audience.observerConnection = connection;
            runtime.audience.observerEnded = false;
            runtime.audience.observerMode = mode;
            // A new observer session starts without deferred or replayable clips of the previous one.
            runtime.deferredPassive.clear();
            runtime.lastPresented = null;
            runtime.lastPresentedScope = null;
            runtime.replayRequested = false;
            runtime.audience.observerPortalEncountered = false;
            cancelActive();
            runtime.rendered = false;
        }
        if (!OnboardingTriggers.PROGRESS.loaded() || !OnboardingTriggers.PROGRESS.preference("enabled")
                || !runtime.audience.currentObserver(client)) {
            cancelActive();
            return;
        }
        if (runtime.active != null && !passivePresentationCurrent()) {
            cancelActive();
        }
        advancePassivePresentation(client);
        if (runtime.active != null || !OnboardingPolicy.visible(client)) {
            return;
        }
        // The portal clip takes precedence over the entry clip; its flag is consumed when it
        // starts, so it plays at most once per encounter.
        if (runtime.audience.observerPortalEncountered
                && !runtime.layoutDeferred.contains("observer.portal")
                && OnboardingPresentation.hasOutput("observer.portal", client)
                && !OnboardingTriggers.PROGRESS.covered("observer.portal")) {
            runtime.audience.observerPortalEncountered = false;
            start("observer.portal", runtime.audience.observerScope());
        } else if (!runtime.deferred(runtime.audience.observerScope(), "observer.enter", null)
                && !runtime.layoutDeferred.contains("observer.enter")
                && OnboardingPresentation.hasOutput("observer.enter", client)
                && !OnboardingTriggers.PROGRESS.covered("observer.enter")) {
            start("observer.enter", runtime.audience.observerScope());
        }
    }

    /**
     * Reads a stored preference; the settings and help screens use these package-level methods.
     */
    static boolean preference(String key) {
        return OnboardingTriggers.PROGRESS.preference(key);
    }

    /** Stores a preference and stops or cancels the presentation that the change affects. */
    static void preference(String key, boolean enabled) {
        OnboardingTriggers.PROGRESS.preference(key, enabled);
        // Turning guided navigation off stops an active role.read clip from waiting for the link.
        if (runtime != null && key.equals("guidedNavigationEnabled") && !enabled) {
            runtime.waitingForRoleLink = false;
        }
        if (key.equals("recordedNarrationEnabled") && !enabled && runtime != null) {
            runtime.stopAudio();
        }
        // Disabling onboarding, or toggling subtitles in either direction, cancels the active
        // clip.
        if (!OnboardingTriggers.PROGRESS.preference("enabled") || key.equals("subtitlesEnabled")) {
            cancelActive();
        }
    }

    static void resetProgress() {
        // The clip is cancelled before progress is reset, so nothing keeps presenting against the
        // old progress.
        cancelActive();
        OnboardingTriggers.PROGRESS.reset(Minecraft.getInstance());
    }

    static void requestReplay() {
        // Only records the request; tick performs it once the settings screen has closed.
        if (currentRuntime() != null) {
            runtime.replayRequested = true;
        }
    }

    /** Checks whether the last presented clip's scope is still current. */
    static boolean replayAvailable(Screen current) {
        var owner = currentRuntime();
        if (owner == null || owner.lastPresented == null || !OnboardingTriggers.PROGRESS.loaded()
                || !OnboardingTriggers.PROGRESS.preference("enabled")) {
            return false;
        }
        // Each scope must equal the one currently tracked: a participant scope needs a live
        // current participant, a recap needs its recap screen installed and an observer scope
        // needs an unended observer. A null scope gives false.
        return switch (owner.lastPresentedScope) {
            case OnboardingScope.Participant scope -> scope.equals(owner.participant.scope())
                    && !owner.participant.ended && owner.exposures.currentParticipant();
            case OnboardingScope.Recap scope -> scope.equals(owner.audience.recapScope)
                    && owner.audience.recapScreen == current;
            case OnboardingScope.Observer scope -> scope.equals(owner.audience.observerScope())
                    && !owner.audience.observerEnded;
            case null, default -> false;
        };
    }

    /**
     * Presents the last clip again when its scope is still current and it has output; returns whether it started.
     */
    static boolean replay() {
        Minecraft client = Minecraft.getInstance();
        // A replay never interrupts an active clip.
        if (!replayAvailable(client.gui.screen()) || !OnboardingPolicy.visible(client) || runtime.active != null) {
            return false;
        }
        String clip = runtime.lastPresented;
        // A clip without output for the current resources is not replayed.
        if (!OnboardingPresentation.hasOutput(clip, client)) {
            return false;
        }
        // A participant replay goes through the scheduler in REPLAY mode and needs a snapshot in
        // which the clip is still relevant and allowed during any required input.
        if (runtime.lastPresentedScope instanceof OnboardingScope.Participant) {
            var view = ClientGameState.view();
            if (view == null || OnboardingPolicy.requiredInput(view)
                    && !OnboardingPolicy.allowedDuringRequiredInput(clip)
                    || !runtime.triggers.relevant(clip, view)) {
                return false;
            }
            startParticipant(view, clip, OnboardingScheduler.Mode.REPLAY);
            return true;
        }
        // Recap and observer replays start directly, without the scheduler, and only while their
        // surface is still current.
        if (runtime.lastPresentedScope instanceof OnboardingScope.Recap
                && runtime.audience.currentRecap(client, runtime.exposures.tickCount) && !resultInProgress()
                || runtime.lastPresentedScope instanceof OnboardingScope.Observer
                && runtime.audience.currentObserver(client)) {
            start(clip, runtime.lastPresentedScope);
            return true;
        }
        return false;
    }

    /** True when the skip shortcut exists and is currently available. */
    static boolean shortcutAvailable() {
        // False before register has assigned the key.
        return skip != null && OnboardingShortcutPolicy.available(skip);
    }

    /**
     * Dismisses the caption rendered in the last tick when its presentation is still current.
     *
     * <p>The observer entry clip is recorded as dismissed; other passive clips are deferred for their scope and
     * subject.</p>
     */
    static boolean dismiss() {
        // Only a caption drawn in this tick or the one before can be dismissed: a caption tick of
        // 50 allows dismissal at 51 but not at 52. A caption tick of 0 means nothing was drawn.
        if (runtime == null || runtime.active == null || !runtime.token.equals(ClientRoomSession.token())
                || runtime.anchors.captionTick == 0L || runtime.exposures.tickCount - runtime.anchors.captionTick > 1L
                || !OnboardingPolicy.visible(Minecraft.getInstance())) {
            return false;
        }
        // A passive clip (token 0) only needs to be current. A scheduled clip must be deferred by
        // the scheduler, and a refusal leaves it running.
        boolean paused = runtime.activeToken == 0L ? passivePresentationCurrent() : runtime.scheduler.defer(runtime.activeToken);
        if (!paused) {
            return false;
        }
        // Dismissing the observer entry clip is recorded in progress. Other passive clips are
        // deferred for their scope and subject, up to 256 entries; scheduled clips were already
        // deferred above.
        if ("observer.enter".equals(runtime.active)) {
            OnboardingTriggers.PROGRESS.dismissed(runtime.active);
        } else if (runtime.activeToken == 0L && runtime.deferredPassive.size() < 256) {
            runtime.deferredPassive.add(new OnboardingRuntime.PassiveOccurrence(
                    runtime.activeScope, runtime.active, runtime.passiveSubject));
        }
        cancelActive();
        return true;
    }

    /** Dismisses the rendered caption and records it as acknowledged. */
    static boolean acknowledge() {
        if (runtime == null || !runtime.rendered) {
            return false;
        }
        // The clip name is captured before dismiss clears runtime.active.
        String clip = runtime.active;
        if (!dismiss()) {
            return false;
        }
        OnboardingTriggers.PROGRESS.acknowledge(clip);
        return true;
    }

    /** Opens the help screen, optionally with a selected clip; container screens are closed first. */
    public static void openHelp(Screen parent, String selectedClip) {
        Minecraft client = Minecraft.getInstance();
        // A container screen is closed and not used as parent, so closing help returns to the game
        // instead of a closed container.
        if (parent instanceof AbstractContainerScreen) {
            parent.onClose();
            parent = null;
        }
        OnboardingHelpScreen help = new OnboardingHelpScreen(parent,
                "meeting.board".equals(selectedClip) ? "meeting.board_rules" : selectedClip);
        client.gui.setScreen(RoomNavigation.child(parent, help));
    }

    static boolean activeCurrent(OnboardingRuntime owner, Minecraft client) {
        // A runtime replaced since the caller obtained it is never current.
        if (owner != currentRuntime()) {
            return false;
        }
        if (owner.activeToken == 0L) {
            return passivePresentationCurrent();
        }
        return owner.scheduler.current(owner.activeToken, ClientGameState.view());
    }

    private static boolean passivePresentationCurrent() {
        Minecraft client = Minecraft.getInstance();
        // Only recap, observer, room and editor scopes can be passive-current. A participant or
        // null scope gives false.
        return switch (runtime.activeScope) {
            case OnboardingScope.Recap scope -> scope.equals(runtime.audience.recapScope)
                    && runtime.audience.currentRecap(client, runtime.exposures.tickCount)
                    && !resultInProgress();
            case OnboardingScope.Observer scope -> scope.equals(runtime.audience.observerScope())
                    && runtime.audience.currentObserver(client);
            case OnboardingScope.Room ignored -> auxiliaryCurrent();
            case OnboardingScope.Editor ignored -> auxiliaryCurrent();
            case null, default -> false;
        };
    }

    private static boolean auxiliaryCurrent() {
        // An auxiliary clip stays current while its exposure exists with the same scope and
        // subject it started with.
        var exposure = runtime.surfaces.current(runtime.active);
        return exposure != null && exposure.scope().equals(runtime.activeScope)
                && Objects.equals(exposure.subject(), runtime.passiveSubject);
    }

    private static void cancelActive() {
        // Without a runtime this does nothing, so preference changes and resetProgress may call it
        // before any runtime exists.
        if (runtime == null) {
            return;
        }
        // Resets every field tied to the clip, including target, document, navigation waits and
        // the token, so the next start begins from a clean presentation state.
        runtime.scheduler.cancel();
        runtime.stopAudio();
        runtime.audioAttempted = false;
        if (runtime.controls != null) {
            runtime.controls.hide();
        }
        runtime.controls = null;
        runtime.presentationGeneration++;
        runtime.active = null;
        runtime.activeScope = null;
        runtime.passiveSubject = null;
        runtime.participant.activeTarget = null;
        runtime.participant.activeDocument = null;
        runtime.waitingForRoleLink = false;
        runtime.waitingForNavigation = false;
        runtime.activeToken = 0;
        runtime.visibleTicks = 0;
        runtime.interactionWaitTicks = 0;
        runtime.rendered = false;
    }

    private static void advancePassivePresentation(Minecraft client) {
        // advance receives whether the passive clip is still current and returns true when its
        // presentation should end; rendered is then cleared as in the participant path.
        if (OnboardingPresentation.advance(runtime, client, passivePresentationCurrent())) {
            cancelActive();
        }
        runtime.rendered = false;
    }
}

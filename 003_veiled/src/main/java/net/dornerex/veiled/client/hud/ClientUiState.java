/*
 * Holds the client's HUD state for one active match at a time. Server views passed to
 * onViewChanged become countdowns projected against a local tick counter, splash and popup notices
 * are queued by group and priority, and the action bar is rewritten each tick from a fixed order
 * of sources. acceptMatch scopes all transient state to one match id, and switching to a new id
 * records the old one as ended, so anything later received for it is ignored. Splashes that arrive
 * while no match is active are buffered and replayed when their match is accepted. tick must run
 * once per client tick, because countdowns, notice lifetimes and the timed action-bar message are
 * all measured against the counter it advances.
 */
package net.dornerex.veiled.client.hud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.VeiledKeyMappings;
import net.dornerex.veiled.client.navigation.ClientNavigationService;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.client.session.ClientObserverView;
import net.dornerex.veiled.client.session.CountdownProjection;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.game.mechanics.meeting.HandState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.mechanics.meeting.voting.state.VoteIntent;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.network.payload.gameplay.feedback.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.match.SplashPayload;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PositionView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPublicView;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Presentation store. It converts server snapshots into local relative timers and
 * sequences temporary notices through the {@link UiNoticeQueue}; no render state is persisted.
 */
public final class ClientUiState {
    /**
     * Action-bar text shown until the local tick reaches endTick; tickNotices drops it at that
     * point.
     */
    private record TimedActionBar(Component text, long endTick) {
    }

    /**
     * Feedback whose remaining count is lowered by one on each updateActionBar call that actually
     * displays it, by rebuilding the record.
     */
    private record InteractionFeedback(Component text, long remainingVisibleTicks) {
    }

    /**
     * A recoverable error kept in ERRORS until dismissed or evicted; id is the key it is stored
     * under.
     */
    public record ErrorNotice(
            long id,
            String action,
            Component operation,
            Component summary,
            List<Component> details
    ) {
        public ErrorNotice {
            // Copies details so later changes to the caller's list do not alter the stored notice;
            // List.copyOf rejects a null list or null elements.
            details = List.copyOf(details);
        }
    }

    /**
     * Local tick counter advanced only by tickNotices; every countdown and the timed action bar
     * are expressed against it.
     */
    private static long clientTick;

    /**
     * Each projection is resampled from the server view in onViewChanged and reset to null on
     * match change or end; remaining() reads a null projection as zero.
     */
    private static CountdownProjection phaseCountdown;
    private static CountdownProjection voteCountdown;
    private static CountdownProjection earlyEndCountdown;
    private static CountdownProjection arrivalCountdown;

    /**
     * Single queue that decides which popup or splash is current; groups such as "vote", "phase",
     * "nomination" and "decision" let whole categories be invalidated at once.
     */
    private static final UiNoticeQueue<NoticeContent> NOTICES = new UiNoticeQueue<>();
    /**
     * Event keys already shown in the active match; showSplashEvent uses it to show each key once,
     * and it is emptied whenever the match scope changes.
     */
    private static final Set<String> receivedEvents = new HashSet<>();
    /**
     * Pre-incremented in showError, so the first id is 1; it is never reset, so ids stay unique
     * across clear.
     */
    private static long nextErrorId;
    private static final int MAX_RETAINED_ERRORS = 64;
    /**
     * Insertion order makes the first key the oldest error and the last entry the newest.
     */
    private static final LinkedHashMap<Long, ErrorNotice> ERRORS = new LinkedHashMap<>();
    /**
     * Match whose notices are shown; null before any match is accepted and after endMatch.
     */
    private static UUID activeNoticeMatch;
    /**
     * Matches this client has closed; it only grows until clear, and every entry point checks it
     * to discard late payloads.
     */
    private static final Set<UUID> endedMatches = new HashSet<>();
    /**
     * Splashes received while no match is active, keyed by match in arrival order; receiveSplash
     * caps it at four matches of 32 splashes each.
     */
    private static final Map<UUID, List<SplashPayload>> earlySplashes = new LinkedHashMap<>();
    private static InteractionFeedback interactionFeedback;
    private static TimedActionBar timedActionBar;
    /**
     * Set when this class wrote the overlay, so clearActionBar blanks only its own message and
     * leaves other overlay text alone.
     */
    private static boolean ownsActionBar;

    private ClientUiState() {
    }

    /**
     * Refreshes countdowns and notices from a new server view; current must not be null. A
     * previous view from another match is treated as absent, so every transition below counts as
     * fresh for the new match.
     */
    public static void onViewChanged(PlayerGameView previous, PlayerGameView current) {
        if (previous != null && !previous.matchId().equals(current.matchId())) {
            previous = null;
        }
        if (endedMatches.contains(current.matchId())) {
            return;
        }
        acceptMatch(current.matchId());
        // Each countdown samples the server's remaining ticks at the current local tick, so later
        // readings count down locally between snapshots.
        phaseCountdown = CountdownProjection.sample(current.ticksRemaining(), clientTick, current.paused());
        arrivalCountdown = CountdownProjection.sample(
                current.requiredPosition() == null ? 0 : current.requiredPosition().arrivalTicksRemaining(),
                clientTick,
                current.paused()
        );
        // The vote countdown exists only during this client's own turn; otherwise it is null and
        // reads as zero.
        if (current.vote() != null && current.vote().yourTurn()) {
            voteCountdown = CountdownProjection.sample(current.vote().ticksRemaining(), clientTick,
                    current.paused());
        } else {
            voteCountdown = null;
        }
        // An inactive early-end vote is sampled as zero remaining rather than cleared.
        earlyEndCountdown = CountdownProjection.sample(
                current.earlyEndVote().active() ? current.earlyEndVote().ticksRemaining() : 0,
                clientTick,
                current.paused()
        );

        // Announce the vote turn only when it begins.
        if (isMyVoteTurn(current) && !isMyVoteTurn(previous)
                && current.clientTiming().votingPopupTicks() > 0) {
            // Keyed by the player id in the "vote" group, so a repeated offer for the same turn
            // uses the same key.
            NOTICES.offer(new UiNotice<>(
                    "vote:" + current.selfId(),
                    "vote",
                    new NoticeContent.Popup(Component.translatable("hud.veiled.you_are_voting")),
                    UiNoticePriority.REQUIRED_CHOICE,
                    current.clientTiming().votingPopupTicks()
            ));
        }
        // Ends any vote popup as soon as the turn passes, even before its duration runs out.
        if (!isMyVoteTurn(current)) {
            NOTICES.invalidateGroup("vote");
        }
        // On a phase change, phase splashes raised by an earlier phase are dropped, while ones
        // whose origin is the new phase are kept.
        if (previous != null && previous.phase() != current.phase()) {
            NOTICES.removeIf(notice -> notice.group().equals("phase")
                    && notice.content() instanceof NoticeContent.Splash splash
                    && splash.originPhase() != current.phase());
        }
        // Nomination notices are valid only during a meeting with a current nominee.
        if (current.phase() != MatchPhase.MEETING
                || current.meeting().currentNominee() == null) {
            NOTICES.invalidateGroup("nomination");
        }

        // Night duties before and after are compared as values; any difference invalidates
        // decision confirmations.
        ClientNightInput before = ClientNightInput.from(previous);
        ClientNightInput after = ClientNightInput.from(current);
        if (!after.equals(before)) {
            // Obsolete confirmations must not keep showing after the local duty changes or ends.
            NOTICES.invalidateGroup("decision");
        }
        // At game end phase and nomination notices are dropped so the end screen is not covered.
        if (current.phase() == MatchPhase.GAME_END) {
            NOTICES.invalidateGroup("phase");
            NOTICES.invalidateGroup("nomination");
        }
        // The splash key embeds the new input's string form, so a different pending duty yields a
        // different key.
        if (after.pending() && after.hasNewInputComparedTo(before)) {
            // Only the newest pending duty is shown.
            NOTICES.invalidateGroup("decision");
            showSplash(
                    "decision:" + after,
                    "decision",
                    Component.translatable(after.hasRequiredChoice()
                            ? "splash.veiled.night_decision.required"
                            : "splash.veiled.night_decision.pending"),
                    Component.translatable("splash.veiled.open_inventory", inventoryKey()),
                    current.clientTiming().eventSplashTicks(),
                    after.hasRequiredChoice() ? UiNoticePriority.REQUIRED_CHOICE
                            : UiNoticePriority.INFORMATION,
                    current.phase()
            );
            // A new duty supersedes an older completion message immediately.
            timedActionBar = null;
        }
        // Shows the completion message only on the transition from pending to not pending, and
        // only during night selection or resolution.
        if (before.pending() && !after.pending() && isNightPhase(current)) {
            timedActionBar = new TimedActionBar(
                    Component.translatable("hud.veiled.night_decisions_complete"),
                    TickMath.deadline(clientTick, current.clientTiming().eventSplashTicks())
            );
        }
        // Covers views where nothing is pending even without a change, so no decision splash
        // outlives its duty.
        if (!after.pending()) {
            NOTICES.invalidateGroup("decision");
        }
    }

    /// Switches the retained visual scope only on an actual match change, so repeated
    /// notifications do not clear state, and then shows splashes buffered for that match.
    ///
    /// @param matchId current match, or `null`
    public static void acceptMatch(UUID matchId) {
        // Null ids and already ended matches are ignored, so a late notification cannot reopen a
        // closed match.
        if (matchId == null || endedMatches.contains(matchId)) {
            return;
        }
        // A different id retires the previous match and resets every match-scoped value; the same
        // id again leaves current notices untouched.
        if (!matchId.equals(activeNoticeMatch)) {
            if (activeNoticeMatch != null) {
                endedMatches.add(activeNoticeMatch);
            }
            NOTICES.clear();
            receivedEvents.clear();
            interactionFeedback = null;
            timedActionBar = null;
            activeNoticeMatch = matchId;
            phaseCountdown = null;
            voteCountdown = null;
            earlyEndCountdown = null;
            arrivalCountdown = null;
        }
        // Only this match's buffered splashes are replayed; buffers for any other match are
        // discarded. Replay passes through displaySplash, so stale phase splashes and repeated
        // keys are still filtered.
        List<SplashPayload> buffered = earlySplashes.remove(matchId);
        earlySplashes.clear();
        if (buffered != null) {
            buffered.forEach(ClientUiState::displaySplash);
        }
    }

    /// Whether this client has already closed the match.
    public static boolean matchEnded(UUID matchId) {
        return endedMatches.contains(matchId);
    }

    public static void receiveSplash(SplashPayload payload) {
        if (endedMatches.contains(payload.matchId())) {
            return;
        }
        // With no active match, splashes are buffered. A fifth distinct match evicts the oldest
        // match's buffer, and a full buffer of 32 drops its oldest splash before the new one is
        // added.
        if (activeNoticeMatch == null) {
            if (!earlySplashes.containsKey(payload.matchId()) && earlySplashes.size() >= 4) {
                earlySplashes.remove(earlySplashes.keySet().iterator().next());
            }
            List<SplashPayload> buffered = earlySplashes.computeIfAbsent(
                    payload.matchId(),
                    ignored -> new ArrayList<>()
            );
            if (buffered.size() >= 32) {
                buffered.removeFirst();
            }
            buffered.add(payload);
        } else if (activeNoticeMatch.equals(payload.matchId())) {
            displaySplash(payload);
        }
    }

    /// Shows a received splash unless it is a phase splash from a phase that has already passed.
    private static void displaySplash(SplashPayload payload) {
        // A phase splash is suppressed if either the player view or the observer view of the same
        // match has moved to another phase; views of other matches do not block it.
        if ("phase".equals(payload.group())) {
            PlayerGameView current = ClientGameState.view();
            if (current != null
                    && current.matchId().equals(payload.matchId())
                    && current.phase() != payload.originPhase()) {
                return;
            }
            ClientObserverView observer = ClientAudienceState.view();
            if (observer != null
                    && observer.match().matchId().equals(payload.matchId())
                    && observer.match().phase() != payload.originPhase()) {
                return;
            }
        }
        // A blank argument gives a title without parameters. An argument starting with
        // "role.veiled." is translated as a key, any other is inserted literally. A blank subtitle
        // key becomes empty text.
        showSplashEvent(
                payload.key(),
                payload.group(),
                payload.argument().isBlank()
                        ? Component.translatable(payload.titleKey())
                        : Component.translatable(
                                payload.titleKey(),
                                payload.argument().startsWith("role.veiled.")
                                        ? Component.translatable(payload.argument())
                                        : Component.literal(payload.argument())
                        ),
                payload.subtitleKey().isBlank() ? Component.empty()
                        : Component.translatable(payload.subtitleKey()),
                payload.durationTicks(),
                payload.priority(),
                payload.originPhase()
        );
    }

    /// Closes a match and drops all of its transient and unmatched receipts.
    public static void matchEnded(UUID id, Minecraft minecraft) {
        // Records the match as ended and drops its buffer; local state is torn down only if it was
        // the active match.
        endedMatches.add(id);
        earlySplashes.remove(id);
        if (id.equals(activeNoticeMatch)) {
            endMatch(minecraft);
        }
    }

    public static void receiveInteractionFeedback(InteractionFeedbackPayload payload) {
        // Feedback without a match id is always shown; feedback for any match other than the
        // active one is dropped.
        if (payload.matchId() != null && !payload.matchId().equals(activeNoticeMatch)) {
            return;
        }
        showInteractionFeedback(Component.translatable(payload.translationKey()),
                payload.durationTicks());
    }

    /**
     * Notices and timers advance before the action bar is chosen, so anything expiring this tick
     * is already gone when the bar is written.
     */
    public static void tick(Minecraft minecraft) {
        tickNotices();
        updateActionBar(minecraft);
    }

    static void tickNotices() {
        clientTick++;
        NOTICES.tick();
        // Uses >= so a deadline at or before the current tick removes the message at once.
        if (timedActionBar != null && clientTick >= timedActionBar.endTick()) {
            timedActionBar = null;
        }
    }

    public static long clientTick() {
        return clientTick;
    }

    public static long remainingTicks() {
        return remaining(phaseCountdown);
    }

    /// Remaining local-visual vote time for this client's active vote turn.
    public static long voteRemainingTicks() {
        return remaining(voteCountdown);
    }

    /// Remaining required movement time; zero when no position is required.
    public static long arrivalRemainingTicks() {
        return remaining(arrivalCountdown);
    }

    public static long earlyEndRemainingTicks() {
        return remaining(earlyEndCountdown);
    }

    /**
     * Null means no countdown and reads as zero.
     */
    private static long remaining(CountdownProjection countdown) {
        return countdown == null ? 0 : countdown.remaining(clientTick);
    }

    public static Component popupText() {
        return currentNotice() instanceof NoticeContent.Popup popup ? popup.text() : null;
    }

    /// Returns the notice currently selected for display.
    public static NoticeContent currentNotice() {
        return NOTICES.current();
    }

    /// Shows a received splash at most once per event key.
    public static void showSplashEvent(
            String eventId,
            String group,
            Component title,
            Component subtitle,
            long durationTicks,
            UiNoticePriority priority,
            MatchPhase originPhase
    ) {
        // Set.add returns false for a key already seen in this match, so a repeated event is
        // ignored.
        if (receivedEvents.add(eventId)) {
            showSplash(eventId, group, title, subtitle, durationTicks, priority, originPhase);
        }
    }

    /**
     * Keyed by the displayed text; a zero or negative duration adds nothing.
     */
    public static void showPopup(Component text, long durationTicks) {
        if (durationTicks > 0) {
            NOTICES.offer(new UiNotice<>(
                    text.getString(),
                    "information",
                    new NoticeContent.Popup(text),
                    UiNoticePriority.INFORMATION,
                    durationTicks
            ));
        }
    }

    public static void showSplash(Component title, Component subtitle, long durationTicks) {
        // Callers without an event key are keyed by their visible text.
        showSplash(
                title.getString() + subtitle.getString(),
                "information",
                title,
                subtitle,
                durationTicks,
                UiNoticePriority.INFORMATION
        );
    }

    public static void showSplash(
            String key,
            String group,
            Component title,
            Component subtitle,
            long durationTicks,
            UiNoticePriority priority
    ) {
        // Without a player view the origin phase is null.
        PlayerGameView view = ClientGameState.view();
        showSplash(key, group, title, subtitle, durationTicks, priority,
                view == null ? null : view.phase());
    }

    /// Preserves the phase that caused the server reveal, even if the client has advanced locally.
    public static void showSplash(
            String key,
            String group,
            Component title,
            Component subtitle,
            long durationTicks,
            UiNoticePriority priority,
            MatchPhase originPhase
    ) {
        // Phase and nomination groups keep only the newest notice; the invalidation happens even
        // when the duration is zero, so such a call just clears the group.
        if (group.equals("phase") || group.equals("nomination")) {
            NOTICES.invalidateGroup(group);
        }
        if (durationTicks > 0) {
            NOTICES.offer(new UiNotice<>(
                    key,
                    group,
                    new NoticeContent.Splash(title, subtitle, originPhase),
                    priority,
                    durationTicks
            ));
        }
    }

    public static Component splashTitle() {
        return currentNotice() instanceof NoticeContent.Splash splash ? splash.title() : null;
    }

    public static Component splashSubtitle() {
        return currentNotice() instanceof NoticeContent.Splash splash ? splash.subtitle() : null;
    }

    /// Displays an instant keybind response in the action bar for the given number of ticks.
    public static void showInteractionFeedback(Component message, long durationTicks) {
        // A non-positive duration is ignored and any feedback already showing stays.
        if (durationTicks <= 0) {
            return;
        }
        // Replaces any earlier feedback; the count runs down only on ticks where updateActionBar
        // reaches this source.
        interactionFeedback = new InteractionFeedback(message, durationTicks);
    }

    /// Retains a locally produced recoverable failure until it is dismissed; only the newest are kept.
    public static long showError(
            String action,
            Component operation,
            Component summary,
            List<Component> details
    ) {
        // Stores the error, then evicts from the oldest end until at most 64 remain; a 65th error
        // removes the first one stored.
        long id = ++nextErrorId;
        ERRORS.put(id, new ErrorNotice(id, action, operation, summary, details));
        while (ERRORS.size() > MAX_RETAINED_ERRORS) {
            ERRORS.remove(ERRORS.keySet().iterator().next());
        }
        return id;
    }

    public static ErrorNotice lastError() {
        // Newest error still retained, or null when none.
        return ERRORS.isEmpty() ? null : ERRORS.lastEntry().getValue();
    }

    /// Removes an acknowledged error, so an older one becomes the last error.
    public static void dismissError(long id) {
        // Removing an unknown or already evicted id changes nothing.
        ERRORS.remove(id);
    }

    public static int errorCount() { return ERRORS.size(); }

    /**
     * Snapshot ordered oldest first; later changes to ERRORS do not affect it.
     */
    public static List<ErrorNotice> errors() { return List.copyOf(ERRORS.values()); }

    private static Component inventoryKey() {
        return Minecraft.getInstance().options.keyInventory.getTranslatedKeyMessage();
    }

    private static boolean isNightPhase(PlayerGameView view) {
        return view != null && (view.phase() == MatchPhase.NIGHT_SELECTION
                || view.phase() == MatchPhase.NIGHT_RESOLUTION);
    }

    private static boolean isMyVoteTurn(PlayerGameView view) {
        return view != null && view.vote() != null && view.vote().yourTurn();
    }

    /**
     * Chooses one message per tick in fixed priority: pause, meeting vote, early-end countdown,
     * interaction feedback, night decisions, position guidance, timed message, pointing prompt; if
     * none applies the bar is cleared. A higher source returning early also freezes the feedback
     * count, since it is lowered only when shown.
     */
    private static void updateActionBar(Minecraft minecraft) {
        if (minecraft.player == null) {
            return;
        }
        PlayerGameView view = ClientGameState.view();
        if (view != null && view.paused()) {
            showOwnedActionBar(minecraft, Component.translatable("hud.veiled.match_paused"));
            return;
        }
        // Vote text appears only while a nominee is pending or being voted on in a meeting.
        if (view != null && view.phase() == MatchPhase.MEETING
                && view.meeting().currentNominee() != null
                && (view.meeting().state() == MeetingState.NOMINATION_PENDING
                || view.meeting().state() == MeetingState.VOTING)) {
            showOwnedActionBar(minecraft, voteMessage(view));
            return;
        }
        // An active early-end vote whose local countdown has reached zero falls through to lower
        // sources.
        if (view != null && view.earlyEndVote().active() && earlyEndRemainingTicks() > 0) {
            showOwnedActionBar(minecraft, Component.translatable(
                    "hud.veiled.early_end_countdown",
                    formatDuration(earlyEndRemainingTicks())
            ));
            return;
        }

        if (interactionFeedback != null) {
            showOwnedActionBar(minecraft, interactionFeedback.text());
            // A duration of 3 is shown on three calls: 3 to 2, 2 to 1, then 1 to 0, which clears
            // it.
            long remaining = interactionFeedback.remainingVisibleTicks() - 1;
            interactionFeedback = remaining <= 0
                    ? null
                    : new InteractionFeedback(interactionFeedback.text(), remaining);
            return;
        }

        // Pending decisions take precedence over position guidance and passive info.
        ClientNightInput nightInput = ClientNightInput.from(view);
        if (nightInput.pending()) {
            showOwnedActionBar(minecraft, Component.translatable(
                    nightInput.hasRequiredChoice() ? "hud.veiled.night_decision_required"
                            : "hud.veiled.night_decision_pending",
                    inventoryKey()
            ));
            return;
        }

        PositionView position = view == null ? null : view.requiredPosition();
        if (needsPositionGuidance(position)) {
            Component message = positionMessage(position.kind());
            // The no-route note is appended to the destination text before the countdown is
            // wrapped around it.
            if (ClientNavigationService.noRouteAvailable()) {
                message = message.copy()
                        .append(". ")
                        .append(Component.translatable("hud.veiled.navigation.no_route"));
            }
            // Once the arrival countdown reaches zero the bare destination message is shown.
            showOwnedActionBar(minecraft, arrivalRemainingTicks() > 0
                    ? Component.translatable(
                            "hud.veiled.position.countdown",
                            message,
                            formatDuration(arrivalRemainingTicks())
                    )
                    : message);
            return;
        }

        if (timedActionBar != null) {
            showOwnedActionBar(minecraft, timedActionBar.text());
            return;
        }
        Component prompt = PointingNomination.actionBarPrompt();
        if (prompt != null) {
            showOwnedActionBar(minecraft, prompt);
            return;
        }
        clearActionBar(minecraft);
    }

    /// Whether the player still has to reach a mandatory position.
    public static boolean needsPositionGuidance(PositionView position) {
        // Free positions never need guidance, nor does a position already reached.
        return position != null && position.kind() != PositionKind.FREE
                && !position.atRequiredPosition();
    }

    private static void showOwnedActionBar(Minecraft minecraft, Component component) {
        ownsActionBar = true;
        minecraft.player.sendOverlayMessage(component);
    }

    /// Formats a local countdown in seconds at ceiling tenth-second resolution.
    ///
    /// Whole seconds are shown without a decimal. Rounding up means the display reaches zero only
    /// when the remainder is zero.
    private static String formatDuration(long ticks) {
        // Ceiling to tenths: with 20 ticks per second, 25 ticks gives 1 whole and remainder 5, and
        // (50 + 19) / 20 = 3, so "1.3".
        long whole = ticks / VeiledTicks.SECOND;
        long remainder = ticks % VeiledTicks.SECOND;
        long tenths = (remainder * 10 + VeiledTicks.SECOND - 1) / VeiledTicks.SECOND;
        // A remainder near a full second rounds up to 10 tenths, so it carries into the next whole
        // second: with 20 ticks per second, 39 ticks gives tenths 10 and shows "2".
        if (tenths >= 10) {
            whole++;
            tenths = 0;
        }
        return tenths == 0 ? Long.toString(whole) : whole + "." + tenths;
    }

    /// Composes the text immediately available to the local player.
    private static Component voteMessage(PlayerGameView view) {
        // The nominee and the local player must both be in the players list; otherwise orElseThrow
        // fails.
        PlayerPublicView nominee = view.players().stream()
                .filter(player -> player.id().equals(view.meeting().currentNominee()))
                .findFirst()
                .orElseThrow();
        PlayerPublicView self = view.players().stream()
                .filter(player -> player.id().equals(view.selfId()))
                .findFirst()
                .orElseThrow();
        var locked = view.vote().lockedIntent();
        // A locked intent decides the shown choice; before locking, a raised hand reads as yes and
        // anything else as no.
        boolean yes = locked == null ? self.handState() == HandState.UP
                : locked == VoteIntent.YES;
        Component intent = Component.translatable(yes ? "hud.veiled.vote.yes" : "hud.veiled.vote.no")
                .withStyle(yes ? ChatFormatting.GREEN : ChatFormatting.RED);
        // After locking only the result is shown, with no key hint.
        if (locked != null) {
            return Component.translatable("hud.veiled.vote.after", intent, nominee.name());
        }
        Component key = VeiledKeyMappings.TOGGLE_HAND.getTranslatedKeyMessage();
        Component action = Component.translatable(yes ? "hud.veiled.vote.lower" : "hud.veiled.vote.raise");
        // During this client's turn the text includes the remaining vote time; before it, the same
        // hint without a timer.
        return isMyVoteTurn(view)
                ? Component.translatable("hud.veiled.vote.during",
                formatDuration(voteRemainingTicks()), intent, nominee.name(), key, action)
                : Component.translatable("hud.veiled.vote.before", intent, nominee.name(), key, action);
    }

    private static Component positionMessage(PositionKind kind) {
        return switch (kind) {
            case HOUSE -> Component.translatable("hud.veiled.position.house");
            case MEETING_SEAT -> Component.translatable("hud.veiled.position.meeting_seat");
            case EXECUTION_SLOT -> Component.translatable("hud.veiled.position.execution_slot");
            // Free positions are filtered out by needsPositionGuidance.
            case FREE -> Component.empty();
        };
    }

    /**
     * The overlay is blanked only if this class wrote it and a player exists; either way ownership
     * is released.
     */
    private static void clearActionBar(Minecraft minecraft) {
        if (ownsActionBar && minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.empty());
            ownsActionBar = false;
        } else {
            ownsActionBar = false;
        }
    }

    /// Clears both active-match UI state and retained errors.
    public static void clear(Minecraft minecraft) {
        endMatch(minecraft);
        endedMatches.clear();
        earlySplashes.clear();
        ERRORS.clear();
    }

    /// Removes match-scoped timers, action-bar takeovers, and transient notices; keeps errors.
    public static void endMatch(Minecraft minecraft) {
        clearActionBar(minecraft);
        phaseCountdown = null;
        voteCountdown = null;
        earlyEndCountdown = null;
        arrivalCountdown = null;
        NOTICES.clear();
        receivedEvents.clear();
        activeNoticeMatch = null;
        interactionFeedback = null;
        timedActionBar = null;
    }

}

/*
 * Keeps the client-side HUD state for the current match in static fields: a notice queue of popups
 * and splashes, locally extrapolated countdowns, interaction feedback, a timed action bar message
 * and a list of error notices. Server views arrive through onViewChanged, which resyncs each
 * countdown against the local clientTick and adds or invalidates notices by group. Splash payloads
 * go through receiveSplash, which buffers them until acceptMatch picks a match and then replays
 * them. tick must run once per client tick to advance clientTick, age notices and redraw the
 * action bar. endMatch resets the per-match state, while clear also forgets ended matches,
 * buffered splashes and errors.
 */
package net.dornerex.veiled.client.hud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.ClientAudienceState;
import net.dornerex.veiled.client.ClientGameState;
import net.dornerex.veiled.client.ClientNightInput;
import net.dornerex.veiled.client.PointingNomination;
import net.dornerex.veiled.client.navigation.ClientNavigationService;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.map.PositionKind;
import net.dornerex.veiled.network.notice.UiNoticePriority;
import net.dornerex.veiled.network.payload.InteractionFeedbackPayload;
import net.dornerex.veiled.network.payload.SplashPayload;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PositionView;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientUiState {
    /**
     * Local tick counter, advanced only by tickNotices; every countdown is measured against it
     * rather than against server time.
     */
    private static long clientTick;
    /**
     * Each countdown stores the server's remaining ticks and the clientTick at which they arrived;
     * the matching getter subtracts the ticks elapsed since then.
     */
    private static long phaseRemainingAtSync;
    private static long phaseSyncClientTick;
    private static long voteRemainingAtSync;
    private static long voteSyncClientTick;
    private static long earlyEndRemainingAtSync;
    private static long earlyEndSyncClientTick;
    private static long arrivalRemainingAtSync;
    private static long arrivalSyncClientTick;
    private static final UiNoticeQueue<NoticeContent> NOTICES = new UiNoticeQueue<>();
    /**
     * Event ids already shown in the active match, so showSplashEvent shows a repeated id only
     * once until the set is cleared on a match change or end.
     */
    private static final Set<String> receivedEvents = new HashSet<>();
    public record ErrorNotice(long id, String action, Component operation, Component summary,
            List<Component> details) {
        public ErrorNotice {
            // Copies the list so later changes to the caller's list do not alter a stored notice;
            // List.copyOf also rejects a null list or null elements.
            details = List.copyOf(details);
        }
    }
    private static long nextErrorId;
    /**
     * Insertion-ordered, so lastError returns the newest error still present and errors() lists
     * them oldest first.
     */
    private static final LinkedHashMap<Long, ErrorNotice> ERRORS = new LinkedHashMap<>();
    private static UUID activeNoticeMatch;
    /**
     * Matches marked finished; their views and splashes are ignored, and acceptMatch will not
     * reactivate them.
     */
    private static final Set<UUID> endedMatches = new HashSet<>();
    /**
     * Splashes that arrived before any match was accepted, grouped by match id in arrival order.
     */
    private static final Map<UUID, List<SplashPayload>> earlySplashes = new LinkedHashMap<>();
    private static InteractionFeedback interactionFeedback;
    private static TimedActionBar timedActionBar;
    /**
     * Set once this class writes the overlay, so clearActionBar blanks it only when the text there
     * came from here.
     */
    private static boolean ownsActionBar;

    private ClientUiState() {
    }

    public static void onViewChanged(PlayerGameView previous, PlayerGameView current) {
        // A view from another match is treated as absent, so transition checks such as the vote
        // popup fire as if this view were the first.
        if (previous != null && !previous.matchId().equals(current.matchId())) {
            previous = null;
        }
        if (endedMatches.contains(current.matchId())) {
            return;
        }
        acceptMatch(current.matchId());
        // Resyncing on every view makes the countdowns follow the latest server figure; the vote
        // timer is resynced only during the player's own turn and otherwise keeps its last value.
        phaseRemainingAtSync = current.ticksRemaining();
        phaseSyncClientTick = clientTick;
        arrivalRemainingAtSync = current.requiredPosition() == null ? 0
                : current.requiredPosition().arrivalTicksRemaining();
        arrivalSyncClientTick = clientTick;
        if (current.vote() != null && current.vote().yourTurn()) {
            voteRemainingAtSync = current.vote().ticksRemaining();
            voteSyncClientTick = clientTick;
        }
        earlyEndRemainingAtSync = current.earlyEndVote().active()
                ? current.earlyEndVote().ticksRemaining()
                : 0;
        earlyEndSyncClientTick = clientTick;
        // The popup appears only on the change into the player's turn, not on every view update
        // during it; the positive duration check matters because UiNotice rejects durations of
        // zero or less.
        if (isMyVoteTurn(current) && !isMyVoteTurn(previous)
                && current.clientTiming().votingPopupTicks() > 0) {
            NOTICES.offer(new UiNotice<>(
                    "vote:" + current.selfId(), "vote",
                    new NoticeContent.Popup(Component.translatable("hud.veiled.you_are_voting")),
                    UiNoticePriority.REQUIRED_CHOICE,
                    current.clientTiming().votingPopupTicks()));
        }
        if (!isMyVoteTurn(current)) {
            NOTICES.invalidateGroup("vote");
        }
        // On a phase change, phase splashes whose origin phase differs from the new phase are
        // removed, so an old announcement does not appear late.
        if (previous != null && previous.phase() != current.phase()) {
            NOTICES.removeIf(notice -> notice.group().equals("phase")
                    && notice.content() instanceof NoticeContent.Splash splash
                    && splash.originPhase() != current.phase());
        }
        // Nomination notices stay only during a meeting that has a current nominee.
        if (current.phase() != MatchPhase.MEETING || current.meeting().currentNominee() == null) {
            NOTICES.invalidateGroup("nomination");
        }
        var before = ClientNightInput.from(previous);
        var after = ClientNightInput.from(current);
        // Any change in the night input state makes the queued decision notices outdated.
        if (!after.equals(before)) {
            NOTICES.invalidateGroup("decision");
        }
        if (current.phase() == MatchPhase.GAME_END) {
            NOTICES.invalidateGroup("phase");
            NOTICES.invalidateGroup("nomination");
        }
        // A splash is shown only when pending input has something new compared with before; its
        // key embeds the input's string form, so a different input state gets a different key. The
        // timed bar is cleared so a leftover completion message does not compete with it.
        if (after.pending() && after.hasNewInputComparedTo(before)) {
            NOTICES.invalidateGroup("decision");
            showSplash("decision:" + after,
                    "decision",
                    Component.translatable(after.hasRequiredChoice()
                            ? "splash.veiled.night_decision.required"
                            : "splash.veiled.night_decision.pending"),
                    Component.translatable("splash.veiled.open_inventory", inventoryKey()),
                    current.clientTiming().eventSplashTicks(),
                    after.hasRequiredChoice()
                            ? UiNoticePriority.REQUIRED_CHOICE
                            : UiNoticePriority.INFORMATION,
                    current.phase());
            timedActionBar = null;
        }
        // When pending input finishes during a night phase, a completion message stays on the
        // action bar until the deadline TickMath.deadline gives from the current tick and the
        // event splash duration; tickNotices removes it afterwards.
        if (before.pending() && !after.pending() && isNightPhase(current)) {
            timedActionBar = new TimedActionBar(
                    Component.translatable("hud.veiled.night_decisions_complete"),
                    TickMath.deadline(clientTick, current.clientTiming().eventSplashTicks()));
        }
        if (!after.pending()) {
            NOTICES.invalidateGroup("decision");
        }
    }

    public static void acceptMatch(UUID matchId) {
        // Null ids and finished matches are ignored.
        if (matchId == null || endedMatches.contains(matchId)) {
            return;
        }
        // Switching matches marks the old one finished, so its late payloads are dropped, and
        // wipes the per-match notices, event ids and transient messages.
        if (!matchId.equals(activeNoticeMatch)) {
            if (activeNoticeMatch != null) {
                endedMatches.add(activeNoticeMatch);
            }
            NOTICES.clear();
            receivedEvents.clear();
            interactionFeedback = null;
            timedActionBar = null;
            activeNoticeMatch = matchId;
        }
        // The accepted match's buffer is taken out before the rest is cleared, then replayed in
        // arrival order; buffers for any other match are discarded.
        var buffered = earlySplashes.remove(matchId);
        earlySplashes.clear();
        if (buffered != null) {
            buffered.forEach(ClientUiState::displaySplash);
        }
    }

    public static boolean matchEnded(UUID matchId) {
        return endedMatches.contains(matchId);
    }

    public static void receiveSplash(SplashPayload payload) {
        if (endedMatches.contains(payload.matchId())) {
            return;
        }
        // With no active match, splashes are buffered for at most 4 matches, dropping the first
        // inserted match when a fifth arrives, and at most 32 splashes per match, dropping the
        // oldest. Splashes for a match other than the active one are dropped.
        if (activeNoticeMatch == null) {
            if (!earlySplashes.containsKey(payload.matchId()) && earlySplashes.size() >= 4) {
                earlySplashes.remove(earlySplashes.keySet().iterator().next());
            }
            var buffered = earlySplashes.computeIfAbsent(
                    payload.matchId(),
                    ignored -> new ArrayList<>());
            if (buffered.size() >= 32) {
                buffered.removeFirst();
            }
            buffered.add(payload);
            return;
        }
        if (activeNoticeMatch.equals(payload.matchId())) {
            displaySplash(payload);
        }
    }

    private static void displaySplash(SplashPayload payload) {
        // A phase splash is skipped when the player view or the spectator view of the same match
        // has already moved to a different phase than its origin.
        if ("phase".equals(payload.group())) {
            var current = ClientGameState.view();
            if (current != null && current.matchId().equals(payload.matchId())
                    && current.phase() != payload.originPhase()) {
                return;
            }
            var observer = ClientAudienceState.view();
            if (observer != null && observer.match().matchId().equals(payload.matchId())
                    && observer.match().phase() != payload.originPhase()) {
                return;
            }
        }
        // An argument starting with role.veiled. is translated as a key and any other non-blank
        // argument is inserted literally; a blank argument gives the title without arguments and a
        // blank subtitle key an empty subtitle. Going through showSplashEvent keeps a repeated key
        // from showing twice.
        showSplashEvent(payload.key(), payload.group(),
                payload.argument().isBlank()
                        ? Component.translatable(payload.titleKey())
                        : Component.translatable(payload.titleKey(),
                                payload.argument().startsWith("role.veiled.")
                                        ? Component.translatable(payload.argument())
                                        : Component.literal(payload.argument())),
                payload.subtitleKey().isBlank()
                        ? Component.empty()
                        : Component.translatable(payload.subtitleKey()),
                payload.durationTicks(), payload.priority(), payload.originPhase());
    }

    public static void matchEnded(UUID id, Minecraft minecraft) {
        // The id is recorded even if the match was never accepted, which also stops a later
        // acceptMatch for it.
        endedMatches.add(id);
        earlySplashes.remove(id);
        if (id.equals(activeNoticeMatch)) {
            endMatch(minecraft);
        }
    }

    public static void receiveInteractionFeedback(InteractionFeedbackPayload payload) {
        // Feedback without a match id is always shown; with one, only when it equals the active
        // match, so tagged feedback is dropped while no match is active.
        if (payload.matchId() != null && !payload.matchId().equals(activeNoticeMatch)) {
            return;
        }
        showInteractionFeedback(Component.translatable(payload.translationKey()),
                payload.durationTicks());
    }

    public static void tick(Minecraft minecraft) {
        tickNotices();
        updateActionBar(minecraft);
    }

    static void tickNotices() {
        // The clock advances before the timed bar check, so a bar whose endTick equals the new
        // tick is removed on this call.
        clientTick++;
        NOTICES.tick();
        if (timedActionBar != null && clientTick >= timedActionBar.endTick()) {
            timedActionBar = null;
        }
    }

    public static long remainingTicks() {
        // Example: 100 ticks reported at clientTick 50 read 70 at clientTick 80, and 0 rather than
        // a negative value from clientTick 150 on.
        return Math.max(0L, phaseRemainingAtSync - (clientTick - phaseSyncClientTick));
    }

    /** Returns the remaining time in the player's current vote turn. */
    public static long voteRemainingTicks() {
        return Math.max(0L, voteRemainingAtSync - (clientTick - voteSyncClientTick));
    }

    public static long arrivalRemainingTicks() {
        return Math.max(0L, arrivalRemainingAtSync - (clientTick - arrivalSyncClientTick));
    }

    public static long earlyEndRemainingTicks() {
        return Math.max(0L, earlyEndRemainingAtSync - (clientTick - earlyEndSyncClientTick));
    }

    public static Component popupText() {
        return currentNotice() instanceof NoticeContent.Popup popup ? popup.text() : null;
    }

    public static NoticeContent currentNotice() {
        return NOTICES.current();
    }

    public static void showSplashEvent(String eventId, String group, Component title,
            Component subtitle, long durationTicks, UiNoticePriority priority, MatchPhase originPhase) {
        // Set.add returns false for a known id, which is what suppresses the duplicate.
        if (receivedEvents.add(eventId)) {
            showSplash(eventId, group, title, subtitle, durationTicks, priority, originPhase);
        }
    }

    public static void showPopup(Component text, long durationTicks) {
        // Popups use their text as key and the information group; non-positive durations are
        // dropped because UiNotice would throw.
        if (durationTicks > 0) {
            NOTICES.offer(new UiNotice<>(
                    text.getString(), "information",
                    new NoticeContent.Popup(text), UiNoticePriority.INFORMATION, durationTicks));
        }
    }

    public static void showSplash(Component title, Component subtitle, long durationTicks) {
        // The key is the title text followed by the subtitle text, so two splashes with the same
        // wording share a key.
        showSplash(title.getString() + subtitle.getString(), "information", title, subtitle,
                durationTicks, UiNoticePriority.INFORMATION);
    }

    public static void showSplash(String key, String group, Component title, Component subtitle,
            long durationTicks, UiNoticePriority priority) {
        // The origin phase comes from the player's current view, or is null without one.
        var view = ClientGameState.view();
        showSplash(key, group, title, subtitle, durationTicks, priority,
                view == null ? null : view.phase());
    }

    public static void showSplash(String key, String group, Component title, Component subtitle,
            long durationTicks, UiNoticePriority priority, MatchPhase originPhase) {
        // Phase and nomination groups keep only the newest splash; the old one is invalidated even
        // when the new duration is zero, so a zero-length splash still clears it.
        if (group.equals("phase") || group.equals("nomination")) {
            NOTICES.invalidateGroup(group);
        }
        if (durationTicks > 0) {
            NOTICES.offer(new UiNotice<>(
                    key, group, new NoticeContent.Splash(title, subtitle, originPhase),
                    priority, durationTicks));
        }
    }

    public static Component splashTitle() {
        return currentNotice() instanceof NoticeContent.Splash splash ? splash.title() : null;
    }

    public static Component splashSubtitle() {
        return currentNotice() instanceof NoticeContent.Splash splash ? splash.subtitle() : null;
    }

    public static void showInteractionFeedback(Component message, long durationTicks) {
        // A non-positive duration leaves any existing feedback in place.
        if (durationTicks <= 0) {
            return;
        }
        // Replaces earlier feedback; updateActionBar counts it down only on ticks when it is
        // actually displayed.
        interactionFeedback = new InteractionFeedback(message, durationTicks);
    }

    public static long showError(String action, Component operation, Component summary,
            List<Component> details) {
        // Pre-increment makes ids start at 1 and keep rising; they are never reused after
        // dismissal, and neither endMatch nor clear resets the counter.
        long id = ++nextErrorId;
        ERRORS.put(id, new ErrorNotice(id, action, operation, summary, details));
        return id;
    }

    public static ErrorNotice lastError() {
        // lastEntry gives the newest entry because ERRORS keeps insertion order.
        return ERRORS.isEmpty() ? null : ERRORS.lastEntry().getValue();
    }

    public static void dismissError(long id) {
        // Removing an unknown id does nothing.
        ERRORS.remove(id);
    }

    public static int errorCount() {
        return ERRORS.size();
    }

    public static List<ErrorNotice> errors() {
        // Snapshot that does not follow later additions or dismissals.
        return List.copyOf(ERRORS.values());
    }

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

    private static void updateActionBar(Minecraft minecraft) {
        // Without a player there is no overlay to write, and ownsActionBar is left unchanged.
        if (minecraft.player == null) {
            return;
        }
        var view = ClientGameState.view();
        // One message is written per tick, by this precedence: vote countdown, early-end
        // countdown, interaction feedback, night decision prompt, position guidance, timed
        // message, pointing nomination prompt; when none applies the bar is cleared. A countdown
        // that has reached 0 falls through to the next item.
        if (isMyVoteTurn(view) && voteRemainingTicks() > 0) {
            showOwnedActionBar(minecraft, voteCountdown(view));
        } else if (view != null && view.earlyEndVote().active()
                && earlyEndRemainingTicks() > 0) {
            showOwnedActionBar(minecraft,
                    Component.translatable("hud.veiled.early_end_countdown",
                            formatDuration(earlyEndRemainingTicks())));
        } else if (interactionFeedback != null) {
            showOwnedActionBar(minecraft, interactionFeedback.text());
            // Example: feedback with 3 ticks is displayed and left with 2, then 1, then removed on
            // its third displayed tick; ticks spent under a higher-precedence message do not
            // count.
            long remaining = interactionFeedback.remainingVisibleTicks() - 1;
            interactionFeedback = remaining <= 0
                    ? null
                    : new InteractionFeedback(interactionFeedback.text(), remaining);
        } else {
            var nightInput = ClientNightInput.from(view);
            if (nightInput.pending()) {
                showOwnedActionBar(minecraft,
                        Component.translatable(
                                nightInput.hasRequiredChoice()
                                        ? "hud.veiled.night_decision_required"
                                        : "hud.veiled.night_decision_pending",
                                inventoryKey()));
            } else {
                PositionView position = view == null ? null : view.requiredPosition();
                if (needsPositionGuidance(position)) {
                    var message = positionMessage(position.kind());
                    // When navigation reports no route, that notice is appended after a period.
                    if (ClientNavigationService.noRouteAvailable()) {
                        message = message.copy().append(". ")
                                .append(Component.translatable("hud.veiled.navigation.no_route"));
                    }
                    showOwnedActionBar(minecraft,
                            arrivalRemainingTicks() > 0
                                    ? Component.translatable("hud.veiled.position.countdown",
                                            message, formatDuration(arrivalRemainingTicks()))
                                    : message);
                } else if (timedActionBar != null) {
                    showOwnedActionBar(minecraft, timedActionBar.text());
                } else {
                    var prompt = PointingNomination.actionBarPrompt();
                    if (prompt != null) {
                        showOwnedActionBar(minecraft, prompt);
                    } else {
                        clearActionBar(minecraft);
                    }
                }
            }
        }
    }

    /** Returns whether the player still has to reach a required, non-free position. */
    public static boolean needsPositionGuidance(PositionView position) {
        return position != null && position.kind() != PositionKind.FREE
                && !position.atRequiredPosition();
    }

    private static void showOwnedActionBar(Minecraft minecraft, Component component) {
        ownsActionBar = true;
        minecraft.player.sendOverlayMessage(component);
    }

    private static String formatDuration(long ticks) {
        long seconds = ticks / 20;
        // 20 ticks make a second, and the leftover ticks are rounded up to tenths. Example: 25
        // ticks gives 1 second and (5*10+19)/20 = 3, so "1.3"; 39 ticks gives (190+19)/20 = 10,
        // which carries to "2"; 1 tick gives "0.1".
        long tenths = ((ticks % 20) * 10 + 19) / 20;
        if (tenths >= 10) {
            seconds++;
            tenths = 0;
        }
        return tenths == 0 ? Long.toString(seconds) : seconds + "." + tenths;
    }

    private static Component voteCountdown(PlayerGameView view) {
        String duration = formatDuration(voteRemainingTicks());
        // Dead players see how many yes votes they still have, or a separate message when they
        // have none.
        if (view.alive()) {
            return Component.translatable("hud.veiled.vote_countdown", duration);
        }
        if (view.deadYesVotesRemaining() == 0) {
            return Component.translatable("hud.veiled.vote_countdown.no_ghost_votes", duration);
        }
        return Component.translatable("hud.veiled.vote_countdown.ghost_votes",
                duration, view.deadYesVotesRemaining());
    }

    private static Component positionMessage(PositionKind kind) {
        return switch (kind) {
            case HOUSE -> Component.translatable("hud.veiled.position.house");
            case MEETING_SEAT -> Component.translatable("hud.veiled.position.meeting_seat");
            case EXECUTION_SLOT -> Component.translatable("hud.veiled.position.execution_slot");
            // FREE yields empty text; needsPositionGuidance excludes FREE, so updateActionBar
            // never shows it.
            case FREE -> Component.empty();
        };
    }

    private static void clearActionBar(Minecraft minecraft) {
        // An empty overlay is sent only if this class last wrote one, so overlay text from
        // elsewhere is not blanked every tick.
        if (ownsActionBar && minecraft.player != null) {
            minecraft.player.sendOverlayMessage(Component.empty());
        }
        ownsActionBar = false;
    }

    public static void clear(Minecraft minecraft) {
        // Beyond endMatch, forgets finished matches, buffered splashes and all errors.
        endMatch(minecraft);
        endedMatches.clear();
        earlySplashes.clear();
        ERRORS.clear();
    }

    public static void endMatch(Minecraft minecraft) {
        clearActionBar(minecraft);
        // Countdowns are set to 0 from the current tick, so all four getters read 0 until the next
        // view arrives.
        phaseRemainingAtSync = 0;
        phaseSyncClientTick = clientTick;
        voteRemainingAtSync = 0;
        voteSyncClientTick = clientTick;
        earlyEndRemainingAtSync = 0;
        arrivalRemainingAtSync = 0;
        earlyEndSyncClientTick = clientTick;
        NOTICES.clear();
        receivedEvents.clear();
        // With no active match, later splashes are buffered until acceptMatch; the match itself is
        // not added to endedMatches here.
        activeNoticeMatch = null;
        interactionFeedback = null;
        timedActionBar = null;
    }

    /**
     * endTick is an absolute clientTick value, compared in tickNotices.
     */
    private record TimedActionBar(Component text, long endTick) {
    }

    /**
     * remainingVisibleTicks counts displayed ticks, not elapsed ticks.
     */
    private record InteractionFeedback(Component text, long remainingVisibleTicks) {
    }
}

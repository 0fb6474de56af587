/*
 * Works out which onboarding hint topics to offer for the current game view, and whether a topic
 * already chosen still applies. candidates builds an ordered list of topic keys. It puts the
 * urgent topic first, then adds each triggered topic in a fixed order, skipping any key the shared
 * static PROGRESS reports as covered, and appends surface clips last. relevant re-tests one topic
 * against the live view and runtime state, without consulting PROGRESS. Both methods only read the
 * view, the runtime's exposures, participant and surfaces, and the game screen; neither writes any
 * of that state.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.dornerex.veiled.client.screen.letters.model.LetterKind;
import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.mechanics.meeting.MeetingState;
import net.dornerex.veiled.game.session.state.MatchPhase;
import net.dornerex.veiled.map.model.position.PositionKind;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;

final class OnboardingTriggers {
    /**
     * Static, so every OnboardingTriggers instance shares one record of covered topics;
     * covered(topic) is the filter that keeps candidates from re-adding a topic already recorded
     * there.
     */
    static final OnboardingProgress PROGRESS = new OnboardingProgress();
    /**
     * Source of the exposures, participant and surfaces state that every trigger condition reads.
     */
    private final OnboardingRuntime runtime;

    OnboardingTriggers(OnboardingRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Order is priority: earlier entries come first in the returned list. List.copyOf makes the
     * result unmodifiable and keeps duplicates. For example, book.open is added twice if both of
     * its conditions hold in one call.
     */
    List<String> candidates(PlayerGameView view, Minecraft client) {
        ArrayList<String> result = new ArrayList<>();
        // Only one urgent topic is chosen (see urgentCandidate), and it always sits at index 0.
        String urgent = urgentCandidate(view);
        if (urgent != null) {
            result.add(urgent);
        }
        // destination is true only while a required position of this kind exists and the player
        // has not yet reached it.
        if (destination(view, PositionKind.MEETING_SEAT) && !PROGRESS.covered("meeting.arrive")) {
            result.add("meeting.arrive");
        }
        if (destination(view, PositionKind.HOUSE) && !PROGRESS.covered("night.return_home")) {
            result.add("night.return_home");
        }
        if (nominated(view) && !PROGRESS.covered("meeting.nominated")) {
            result.add("meeting.nominated");
        }
        // Offered only when no screen is open, or when the open screen exposes the inventory.
        if (meetingDiscussion(view)
                && view.nomination().available()
                && (client.gui.screen() == null || runtime.exposures.inventoryExposed())
                && !PROGRESS.covered("meeting.nominate")) {
            result.add("meeting.nominate");
        }
        // Placed before vote.basics, so a dead player in discussion gets the dead-voter topic
        // ahead of the general one.
        if (meetingDiscussion(view) && !view.alive() && !PROGRESS.covered("vote.dead")) {
            result.add("vote.dead");
        }
        if (meetingDiscussion(view) && !PROGRESS.covered("vote.basics")) {
            result.add("vote.basics");
        }
        if (runtime.exposures.executionBoardExposed() && !PROGRESS.covered("meeting.board")) {
            result.add("meeting.board");
        }
        // Offered only while there is no vote or the vote has no locked intent yet.
        if (runtime.exposures.voteModifierExposed()
                && (view.vote() == null || view.vote().lockedIntent() == null)
                && !PROGRESS.covered("vote.modified")) {
            result.add("vote.modified");
        }

        if (runtime.participant.identityChanged && runtime.exposures.roleVisible && !PROGRESS.covered("role.changed")) {
            result.add("role.changed");
        }
        // Suppressed once the role link has been followed, even if the role letter is still
        // exposed.
        if (runtime.exposures.roleReadVisible
                && !runtime.exposures.roleLinkFollowed
                && runtime.exposures.exposed(LetterKind.ROLE)
                && !PROGRESS.covered("role.read")) {
            result.add("role.read");
        }
        if (runtime.exposures.roleDetailExposed() && !PROGRESS.covered("role.details")) {
            result.add("role.details");
        }
        // Maps the role's team string to a topic key. Any other team string yields null, and no
        // team topic is added.
        if (runtime.exposures.roleVisible && view.ownRole() != null) {
            String team = switch (view.ownRole().team()) {
                case "GOOD" -> "team.good";
                case "BAD" -> "team.evil";
                case "NEUTRAL" -> "team.neutral";
                default -> null;
            };
            if (team != null && !PROGRESS.covered(team)) {
                result.add(team);
            }
        }
        if (specialGoalVisible(view) && !PROGRESS.covered("goal.special")) {
            result.add("goal.special");
        }
        if (runtime.exposures.teamLetterVisible
                && runtime.exposures.exposed(LetterKind.TEAM_DOSSIER)
                && !PROGRESS.covered("letter.team")) {
            result.add("letter.team");
        }
        if (runtime.exposures.rosterExposed() && !PROGRESS.covered("book.roster")) {
            result.add("book.roster");
        }
        // Skipped once role.read is covered, so reference links are taught only to players who
        // have not had the role-reading topic.
        if (runtime.exposures.referenceLinkExposed()
                && !PROGRESS.covered("role.read")
                && !PROGRESS.covered("book.links")) {
            result.add("book.links");
        }
        if (runtime.exposures.safeClaimsVisible
                && runtime.exposures.exposed(LetterKind.SAFE_CLAIMS)
                && !PROGRESS.covered("letter.safe_claims")) {
            result.add("letter.safe_claims");
        }
        // information.read and information.uncertainty share the same trigger. Read is added
        // first, so it ranks ahead of uncertainty.
        if ((runtime.exposures.exposed(LetterKind.INITIAL_INFORMATION)
                || runtime.exposures.exposed(LetterKind.ROLE_INFORMATION))
                && !PROGRESS.covered("information.read")) {
            result.add("information.read");
        }
        if ((runtime.exposures.exposed(LetterKind.INITIAL_INFORMATION)
                || runtime.exposures.exposed(LetterKind.ROLE_INFORMATION))
                && !PROGRESS.covered("information.uncertainty")) {
            result.add("information.uncertainty");
        }
        // Waits until inventory.seats is covered before offering neighbor information.
        if (runtime.exposures.neighborInformationExposed()
                && PROGRESS.covered("inventory.seats")
                && !PROGRESS.covered("information.neighbors")) {
            result.add("information.neighbors");
        }

        // Requires no open screen, a role not yet visible, and a book reference for this match.
        if (client.gui.screen() == null
                && !runtime.exposures.roleVisible
                && ClientBookReferenceState.viewForMatch(view.matchId()) != null
                && !PROGRESS.covered("book.open")) {
            result.add("book.open");
        }
        // Adds night.open_inventory, but the coverage check uses the inventory.open key. Once
        // inventory.open is covered, this night topic is no longer offered either.
        if (client.gui.screen() == null
                && OnboardingMatchContext.isNight(view)
                && ClientNightInput.from(view).pending()
                && !PROGRESS.covered("inventory.open")) {
            result.add("night.open_inventory");
        }
        // The night-pending case is excluded here. During a night with pending input,
        // night.open_inventory applies instead, so both topics are not added for that state.
        if (client.gui.screen() == null
                && runtime.exposures.workspaceExitPending
                && runtime.exposures.roleVisible
                && (!OnboardingMatchContext.isNight(view)
                || !ClientNightInput.from(view).pending())
                && !PROGRESS.covered("inventory.open")) {
            result.add("inventory.open");
        }
        if (runtime.exposures.mapExposed() && !PROGRESS.covered("map.read")) {
            result.add("map.read");
        }
        if (runtime.exposures.chatExposed() && !PROGRESS.covered("chat.audience")) {
            result.add("chat.audience");
        }
        if (runtime.exposures.pickupExposed() && !PROGRESS.covered("item.pickup")) {
            result.add("item.pickup");
        }
        if (runtime.exposures.itemThrowExposed() && !PROGRESS.covered("item.throw")) {
            result.add("item.throw");
        }
        if (runtime.exposures.itemActionsExposed() && !PROGRESS.covered("item.actions")) {
            result.add("item.actions");
        }
        if (runtime.exposures.physicalDocumentExposed() && !PROGRESS.covered("document.read")) {
            result.add("document.read");
        }
        if (runtime.exposures.voiceReady() && !PROGRESS.covered("voice.setup")) {
            result.add("voice.setup");
        }
        if (runtime.exposures.notebookExposed() && !PROGRESS.covered("notebook.write")) {
            result.add("notebook.write");
        }

        if (runtime.exposures.shopExposed() && !PROGRESS.covered("shop.open")) {
            result.add("shop.open");
        }
        if (runtime.exposures.shopCancellationExposed() && !PROGRESS.covered("shop.cancel")) {
            result.add("shop.cancel");
        }
        if (runtime.exposures.inventoryExposed() && !PROGRESS.covered("inventory.seats")) {
            result.add("inventory.seats");
        }
        if (runtime.exposures.bookControlExposed()
                && !runtime.exposures.roleVisible
                && ClientBookReferenceState.viewForMatch(view.matchId()) != null
                && !PROGRESS.covered("book.open")) {
            result.add("book.open");
        }
        // Action topics are offered only within two ticks of the exposure. For example, with
        // actionExposureTick 100, ticks 100 to 102 qualify and tick 103 (difference 3) does not.
        if (runtime.exposures.actionSurfaceExposed()
                && runtime.exposures.tickCount - runtime.exposures.actionExposureTick <= 2L) {
            // ability.find and ability.day both need a manual ability that is available now.
            // ability.day also requires the FREE_DAY phase.
            if (runtime.exposures.visibleAbilityControl
                    && !PROGRESS.covered("ability.find")
                    && view.abilities().stream().anyMatch(ability -> ability.manual() && ability.availableNow())) {
                result.add("ability.find");
            }
            if (runtime.exposures.visibleAbilityControl
                    && view.phase() == MatchPhase.FREE_DAY
                    && !PROGRESS.covered("ability.day")
                    && view.abilities().stream().anyMatch(ability -> ability.manual() && ability.availableNow())) {
                result.add("ability.day");
            }
            if (runtime.exposures.limitedAbilityExposed(view) && !PROGRESS.covered("ability.limited")) {
                result.add("ability.limited");
            }
            // The visible target topic is skipped if this handle, round and topic triple is in
            // retiredTargets. The same topic can return for another handle or round.
            if (runtime.exposures.inventoryExposed()
                    && runtime.exposures.visibleTargetTopic != null
                    && runtime.exposures.visibleTargetHandle != null
                    && !PROGRESS.covered(runtime.exposures.visibleTargetTopic)
                    && !runtime.participant.retiredTargets.contains(
                            new OnboardingMatchContext.TargetOccurrence(
                                    runtime.exposures.visibleTargetHandle,
                                    view.round(),
                                    runtime.exposures.visibleTargetTopic))) {
                result.add(runtime.exposures.visibleTargetTopic);
            }
            // Fixed order in which visible action topics are appended; each is added only if the
            // exposures list it as visible.
            for (String topic : new String[] {
                    "target.ordered",
                    "ability.agreement",
                    "ability.immediate",
                    "ability.skip",
                    "ability.charge",
                    "ability.selected"
            }) {
                if (runtime.exposures.visibleActionTopics.contains(topic)
                        && !PROGRESS.covered(topic)) {
                    result.add(topic);
                }
            }
        }
        // Once night input is no longer pending, exactly one of two topics is picked:
        // night.complete if the participant completed the night, otherwise night.none.
        if (OnboardingMatchContext.isNight(view)
                && !ClientNightInput.from(view).pending()) {
            String topic = runtime.participant.nightCompleted
                    ? "night.complete"
                    : "night.none";
            if (!PROGRESS.covered(topic)) {
                result.add(topic);
            }
        }
        if (!view.alive() && !PROGRESS.covered("life.death")) {
            result.add("life.death");
        }
        // Requires both the revived flag and being alive now.
        if (runtime.participant.revived && view.alive() && !PROGRESS.covered("life.revival")) {
            result.add("life.revival");
        }
        if ((view.phase() == MatchPhase.MORNING || view.phase() == MatchPhase.FREE_DAY)
                && !PROGRESS.covered("deduction.morning")) {
            result.add("deduction.morning");
        }
        // Clips from the surfaces go last, so any topic above outranks them; covered clips are
        // filtered out.
        runtime.surfaces.candidates(true).stream()
                .filter(clip -> !PROGRESS.covered(clip))
                .forEach(result::add);
        return List.copyOf(result);
    }

    /**
     * Re-checks only the live trigger of a topic and never consults PROGRESS. Branch order matters
     * because later prefix checks catch anything not matched earlier. Any topic matching no branch
     * is treated as relevant.
     */
    boolean relevant(String topic, PlayerGameView view) {
        if (Set.of(
                "ability.pending",
                "ability.locked",
                "shop.delivery",
                "document.seal",
                "document.mail",
                "document.will",
                "document.contract",
                "item.fingerprints",
                "camera.equipment",
                "camera.capture",
                "camera.development",
                "camera.view",
                "error.inbox",
                "meeting.board_rules",
                "voice.audience"

        ).contains(topic)) {
            // For these surface-driven topics, relevance means the surfaces currently hold an
            // entry for the topic.
            return runtime.surfaces.current(topic) != null;
        }
        if (topic.equals("meeting.arrive")) {
            return destination(view, PositionKind.MEETING_SEAT);
        }
        if (topic.equals("night.return_home")) {
            return destination(view, PositionKind.HOUSE);
        }
        if (topic.equals("map.read")) {
            return runtime.exposures.mapExposed();
        }
        if (topic.equals("chat.audience")) {
            return runtime.exposures.chatExposed();
        }
        if (topic.equals("book.roster")) {
            return runtime.exposures.rosterExposed();
        }
        if (topic.equals("book.links")) {
            return runtime.exposures.referenceLinkExposed();
        }
        if (topic.equals("item.pickup")) {
            return runtime.exposures.pickupExposed();
        }
        if (topic.equals("item.throw")) {
            return runtime.exposures.itemThrowExposed();
        }
        if (topic.equals("item.actions")) {
            return runtime.exposures.itemActionsExposed();
        }
        if (topic.equals("document.read")) {
            // && binds tighter than ||, so the three equality tests group together. With no active
            // document, any exposed physical document counts. Otherwise the active document must
            // match the exposed one on screen, id and revision.
            return runtime.exposures.physicalDocumentExposed()
                    && (runtime.participant.activeDocument == null
                    || runtime.participant.activeDocument.screen() == runtime.exposures.physicalDocument.screen()
                    && runtime.participant.activeDocument.id().equals(runtime.exposures.physicalDocument.id())
                    && runtime.participant.activeDocument.revision() == runtime.exposures.physicalDocument.revision());
        }
        if (topic.equals("voice.setup")) {
            return runtime.exposures.voiceReady();
        }
        if (topic.equals("role.details")) {
            return runtime.exposures.roleDetailExposed();
        }
        // Unlike the candidates condition, this does not check night input or PROGRESS. It reads
        // the screen through Minecraft.getInstance() because no client is passed in.
        if (topic.equals("inventory.open")) {
            return runtime.exposures.workspaceExitPending
                    && runtime.exposures.roleVisible
                    && Minecraft.getInstance().gui.screen() == null;
        }
        if (topic.equals("night.open_inventory")) {
            return OnboardingMatchContext.isNight(view)
                    && ClientNightInput.from(view).pending()
                    && Minecraft.getInstance().gui.screen() == null;
        }
        if (topic.equals("notebook.write")) {
            return runtime.exposures.notebookExposed();
        }
        // Mirrors the urgentCandidate test for vote.turn, so the topic lapses when the turn passes
        // or no ticks remain.
        if (topic.equals("vote.turn")) {
            return view.vote() != null
                    && view.vote().yourTurn()
                    && view.vote().ticksRemaining() > 0;
        }
        if (topic.equals("meeting.early_end")) {
            return view.earlyEndVote() != null && view.earlyEndVote().active();
        }
        if (topic.equals("meeting.nominated")) {
            return nominated(view);
        }
        if (topic.equals("meeting.nominate")) {
            return meetingDiscussion(view)
                    && view.nomination().available()
                    && (Minecraft.getInstance().gui.screen() == null
                    || runtime.exposures.inventoryExposed());
        }
        if (topic.equals("vote.dead")) {
            return meetingDiscussion(view) && !view.alive();
        }
        if (topic.equals("vote.basics")) {
            return meetingDiscussion(view);
        }
        // Stricter than the candidates trigger: the meeting must exist and have at least one board
        // occupant.
        if (topic.equals("meeting.board")) {
            return runtime.exposures.executionBoardExposed()
                    && view.meeting() != null
                    && !view.meeting().boardOccupants().isEmpty();
        }
        if (topic.equals("vote.modified")) {
            return runtime.exposures.voteModifierExposed()
                    && (view.vote() == null || view.vote().lockedIntent() == null);
        }
        if (topic.equals("shop.open")) {
            return runtime.exposures.shopExposed();
        }
        if (topic.equals("shop.cancel")) {
            return runtime.exposures.shopCancellationExposed();
        }
        if (topic.equals("inventory.seats")) {
            return runtime.exposures.inventoryExposed();
        }
        if (topic.equals("ability.find")) {
            return runtime.exposures.actionSurfaceExposed()
                    && runtime.exposures.visibleAbilityControl
                    && view.abilities().stream().anyMatch(ability -> ability.manual()
                    && ability.availableNow());
        }
        if (topic.equals("ability.day")) {
            return runtime.exposures.actionSurfaceExposed()
                    && runtime.exposures.visibleAbilityControl
                    && view.phase() == MatchPhase.FREE_DAY
                    && view.abilities().stream().anyMatch(ability -> ability.manual()
                    && ability.availableNow());
        }
        if (topic.equals("ability.limited")) {
            return runtime.exposures.limitedAbilityExposed(view);
        }
        if (topic.equals("prompt.new")) {
            return runtime.exposures.actionSurfaceExposed()
                    && runtime.exposures.visiblePromptControl
                    && view.prompts().stream().anyMatch(prompt -> prompt.canAnswer());
        }
        // These exact action topics must be tested before the target. prefix branch, because
        // target.ordered also starts with target. but uses the visible action list.
        if (topic.equals("target.ordered")
                || topic.equals("ability.agreement")
                || topic.equals("ability.immediate")
                || topic.equals("ability.skip")
                || topic.equals("ability.charge")
                || topic.equals("ability.selected")) {
            return runtime.exposures.actionSurfaceExposed()
                    && runtime.exposures.tickCount - runtime.exposures.actionExposureTick <= 2L
                    && runtime.exposures.visibleActionTopics.contains(topic);
        }
        // Any other target. topic is relevant only while it is the currently visible target topic
        // and within the same two-tick window.
        if (topic.startsWith("target.")) {
            return runtime.exposures.inventoryExposed()
                    && runtime.exposures.tickCount - runtime.exposures.actionExposureTick <= 2L
                    && topic.equals(runtime.exposures.visibleTargetTopic);
        }
        // Catch-all for night. topics, such as night.complete and night.none. night.return_home
        // and night.open_inventory are matched earlier, so they never reach this test.
        if (topic.startsWith("night.")) {
            return OnboardingMatchContext.isNight(view)
                    && !ClientNightInput.from(view).pending();
        }
        if (topic.equals("life.death")) {
            return !view.alive();
        }
        if (topic.equals("life.revival")) {
            return runtime.participant.revived && view.alive();
        }
        if (topic.equals("role.changed")) {
            return runtime.participant.identityChanged && runtime.exposures.roleVisible;
        }
        if (topic.equals("deduction.morning")) {
            return view.phase() == MatchPhase.MORNING || view.phase() == MatchPhase.FREE_DAY;
        }
        // Does not check the match's book reference, which the candidates conditions require.
        if (topic.equals("book.open")) {
            return !runtime.exposures.roleVisible
                    && (Minecraft.getInstance().gui.screen() == null
                    || runtime.exposures.bookControlExposed());
        }
        if (topic.equals("role.read")) {
            return runtime.exposures.exposed(LetterKind.ROLE);
        }
        if (topic.equals("goal.special")) {
            return specialGoalVisible(view);
        }
        if (topic.equals("letter.team")) {
            return runtime.exposures.exposed(LetterKind.TEAM_DOSSIER);
        }
        if (topic.equals("letter.safe_claims")) {
            return runtime.exposures.exposed(LetterKind.SAFE_CLAIMS);
        }
        if (topic.equals("information.read")) {
            return runtime.exposures.exposed(LetterKind.INITIAL_INFORMATION)
                    || runtime.exposures.exposed(LetterKind.ROLE_INFORMATION);
        }
        if (topic.equals("information.uncertainty")) {
            return runtime.exposures.exposed(LetterKind.INITIAL_INFORMATION)
                    || runtime.exposures.exposed(LetterKind.ROLE_INFORMATION);
        }
        if (topic.equals("information.neighbors")) {
            return runtime.exposures.neighborInformationExposed();
        }
        // A team. topic is relevant only if it matches the player's own visible team. An unknown
        // team maps to "", which equals no topic, so the result is false.
        if (topic.startsWith("team.")) {
            if (runtime.exposures.roleVisible && view.ownRole() != null) {
                String team = switch (view.ownRole().team()) {
                    case "GOOD" -> "team.good";
                    case "BAD" -> "team.evil";
                    case "NEUTRAL" -> "team.neutral";
                    default -> "";
                };
                if (topic.equals(team)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The first matching check wins, giving the priority vote.turn, then meeting.early_end, then
     * prompt.new. Returns null when none applies or all three are covered.
     */
    String urgentCandidate(PlayerGameView view) {
        if (view.vote() != null
                && view.vote().yourTurn()
                && view.vote().ticksRemaining() > 0L
                && !PROGRESS.covered("vote.turn")) {
            return "vote.turn";
        }
        if (view.earlyEndVote() != null
                && view.earlyEndVote().active()
                && !PROGRESS.covered("meeting.early_end")) {
            return "meeting.early_end";
        }
        if (runtime.exposures.actionSurfaceExposed()
                && runtime.exposures.visiblePromptControl
                && view.prompts().stream().anyMatch(prompt -> prompt.canAnswer())
                && !PROGRESS.covered("prompt.new")) {
            return "prompt.new";
        }
        return null;
    }

    /**
     * False when there is no required position, when it is of a different kind, or once the player
     * stands at it.
     */
    private static boolean destination(PlayerGameView view, PositionKind kind) {
        return view.requiredPosition() != null
                && view.requiredPosition().kind() == kind
                && !view.requiredPosition().atRequiredPosition();
    }

    /**
     * True when the role letter is exposed and at least one win condition key is neither of the
     * two listed keys. An empty list of win conditions gives false.
     */
    private boolean specialGoalVisible(PlayerGameView view) {
        return runtime.exposures.exposed(LetterKind.ROLE)
                && view.ownWinConditions().stream().anyMatch(key -> !key.equals("win.veiled.good.no_instigator")
                && !key.equals("win.veiled.bad.final_three"));
    }

    /**
     * Covers both DISCUSSION and NOMINATION_PENDING meeting states. Any other phase, or a null
     * meeting, gives false.
     */
    private static boolean meetingDiscussion(PlayerGameView view) {
        if (view.phase() == MatchPhase.MEETING && view.meeting() != null) {
            return view.meeting().state() == MeetingState.DISCUSSION
                    || view.meeting().state() == MeetingState.NOMINATION_PENDING;
        }
        return false;
    }

    /**
     * True only in the MEETING phase when the current nominee equals this player's id.
     */
    private static boolean nominated(PlayerGameView view) {
        return view.phase() == MatchPhase.MEETING
                && view.meeting() != null
                && view.selfId().equals(view.meeting().currentNominee());
    }
}

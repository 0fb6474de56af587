/*
 * Keeps the queue of onboarding steps for the current game view and decides which one to present
 * next. reconcile rebuilds the queue from a list of topic names, keyed by an Occurrence of scope,
 * round, topic and subject, and drops occurrences deferred in the same scope and round. next walks
 * the candidates in priority-then-rank order and asks gate for each, removing those whose scope is
 * no longer owned. start turns a topic into the single current Presentation under a new token.
 * finish, defer and waitForInteraction act only while that token still matches and the occurrence
 * is still owned.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerSurface;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.minecraft.client.Minecraft;

final class OnboardingScheduler {
    /**
     * Caps both the candidate queue and the deferral set.
     */
    private static final int MAX_CANDIDATES = 64;

    private final OnboardingRuntime runtime;

    enum Mode { AUTO, REPLAY }
    enum State { QUEUED, PRESENTING, WAITING_FOR_INTERACTION, INTERRUPTED, COMPLETED, DISMISSED, INVALIDATED }
    /** Observable action allowed to finish a step. */
    enum Completion { PRESENTED, VIEW_VISIBLE, INTERACTION_STATE_VISIBLE, OBSERVED_DECISION_STATE }
    /** Non-consuming availability answer for a queued candidate. */
    enum Gate { READY, WAIT_FOR_SURFACE, WAIT_FOR_ORDERING, WAIT_FOR_SAFE_MOMENT, RETIRE_OCCURRENCE }
    /**
     * Declaration order is the sort order, so REQUIRED_CHOICE sorts first and CONTEXT last.
     */
    enum Priority { REQUIRED_CHOICE, INTRODUCTION, CURRENT_ACTION, REFERENCE, CONTEXT }
    record StepDefinition(String clip, Completion completion) {}
    record Scope(ClientRoomSession.Token connection, UUID room, UUID match, UUID viewer) {}
    /**
     * Round and subject are part of the key, so the same topic in a new round or with a new
     * subject is a new occurrence.
     */
    record Occurrence(Scope scope, int round, String topic, Object subject) {}
    record Candidate(Occurrence occurrence, StepDefinition step, Priority priority, int rank, Mode mode) {}
    record Presentation(long token, Candidate candidate, State state) {}

    OnboardingScheduler(OnboardingRuntime runtime) {
        this.runtime = runtime;
    }

    /**
     * Insertion order follows the sorted order that reconcile writes.
     */
    private final Map<Occurrence, Candidate> candidates = new LinkedHashMap<>();
    private final java.util.Set<Occurrence> deferred = new java.util.HashSet<>();
    private Presentation presentation;
    /**
     * Pre-incremented in start, so the first token handed out is 1.
     */
    private long nextToken;

    /** Replaces candidates from a fresh view. */
    void reconcile(PlayerGameView view, List<String> topics) {
        Scope scope = scope(view);
        LinkedHashMap<Occurrence, Candidate> offered = new LinkedHashMap<>();
        for (int index = 0; index < topics.size(); index++) {
            String topic = topics.get(index);
            Occurrence occurrence = occurrence(scope, view, topic);
            // putIfAbsent keeps the first index for a repeated occurrence: topics ["a","b","a"]
            // give "a" rank 0.
            offered.putIfAbsent(occurrence, new Candidate(occurrence, step(topic), priority(topic), index, Mode.AUTO));
        }
        candidates.clear();
        // Only deferrals for the current scope and round are kept.
        deferred.removeIf(key -> !key.scope().equals(scope) || key.round() != view.round());
        // With 70 offered topics, only the 64 best by priority then list index stay queued.
        offered.values().stream()
                .filter(candidate -> !deferred.contains(candidate.occurrence()))
                .sorted(Comparator.comparing(Candidate::priority).thenComparingInt(Candidate::rank))
                .limit(MAX_CANDIDATES).forEach(candidate -> candidates.put(candidate.occurrence(), candidate));
    }

    /**
     * Sorts a copy, so removing retired candidates from the map does not disturb the loop. Returns
     * the first READY clip, or null when none is ready.
     */
    String next(PlayerGameView view, Minecraft client) {
        ArrayList<Candidate> ordered = new ArrayList<>(candidates.values());
        ordered.sort(Comparator.comparing(Candidate::priority).thenComparingInt(Candidate::rank));
        for (Candidate candidate : ordered) {
            switch (gate(candidate, view, client)) {
                case READY -> { return candidate.step().clip(); }
                case RETIRE_OCCURRENCE -> candidates.remove(candidate.occurrence());
                default -> {}
            }
        }
        return null;
    }

    /**
     * A queued candidate is reused unless mode is REPLAY; otherwise a fresh one with rank 0 is
     * built. Any earlier presentation is replaced without a state change.
     */
    long start(PlayerGameView view, String topic, Mode mode) {
        Scope scope = scope(view);
        Occurrence occurrence = occurrence(scope, view, topic);
        Candidate candidate = candidates.remove(occurrence);
        if (candidate == null || mode == Mode.REPLAY) {
            candidate = new Candidate(occurrence, step(topic), priority(topic), 0, mode);
        }
        presentation = new Presentation(++nextToken, candidate, State.PRESENTING);
        return nextToken;
    }

    /**
     * Recomputing the occurrence catches a changed subject: if the current nominee changes, the
     * captured occurrence no longer matches and the presentation is not current.
     */
    boolean current(long token, PlayerGameView view) {
        if (view == null || presentation == null || presentation.token() != token) return false;
        Occurrence captured = presentation.candidate().occurrence();
        return owns(captured.scope())
                && captured.equals(occurrence(scope(view), view, captured.topic()))
                && runtime.triggers.relevant(captured.topic(), view);
    }

    /** Finishes only a presentation that is still owned and relevant. */
    boolean finish(long token, boolean dismissed) {
        if (!current(token, ClientGameState.view())) return false;
        presentation = new Presentation(token, presentation.candidate(), dismissed
                ? State.DISMISSED : State.COMPLETED);
        return true;
    }

    /** Marks the current presentation as waiting for the learner's required action. */
    void waitForInteraction(long token) {
        if (presentation != null && presentation.token() == token && owns(presentation.candidate().occurrence().scope())) {
            presentation = new Presentation(token, presentation.candidate(), State.WAITING_FOR_INTERACTION);
        }
    }

    /** True when the current presentation's step needs more than being presented to complete. */
    boolean waitsForInteraction(long token) {
        return presentation != null && presentation.token() == token
                && presentation.candidate().step().completion() != Completion.PRESENTED;
    }

    /**
     * The INTERRUPTED record is dropped straight away, so afterwards presentation is null and
     * every token check fails.
     */
    void cancel() {
        if (presentation != null) presentation = new Presentation(presentation.token(), presentation.candidate(), State.INTERRUPTED);
        presentation = null;
    }

    /** Defers the captured occurrence until the surface, scope or round changes. */
    boolean defer(long token) {
        if (!current(token, ClientGameState.view())) return false;
        if (deferred.size() >= MAX_CANDIDATES) deferred.clear();
        deferred.add(presentation.candidate().occurrence());
        return true;
    }

    void surfaceChanged() {
        deferred.clear();
    }

    void clear() {
        candidates.clear();
        deferred.clear();
        cancel();
    }

    /**
     * Checks run in order: an unowned scope is retired before visibility is looked at.
     * "night.open_inventory" waits while "book.open" is queued and relevant, and topics that need
     * the inventory introduction wait for "inventory.seats".
     */
    private Gate gate(Candidate candidate, PlayerGameView view, Minecraft client) {
        if (!owns(candidate.occurrence().scope())) return Gate.RETIRE_OCCURRENCE;
        if (runtime.layoutDeferred.contains(candidate.step().clip())
                || !runtime.triggers.relevant(candidate.step().clip(), view)) return Gate.WAIT_FOR_SURFACE;
        if (!OnboardingPolicy.visible(client) || !OnboardingPresentation.hasOutput(candidate.step().clip(), client)) {
            return Gate.WAIT_FOR_SAFE_MOMENT;
        }
        String topic = candidate.step().clip();
        if (OnboardingPolicy.requiredInput(view) && !OnboardingPolicy.allowedDuringRequiredInput(topic)) {
            return Gate.WAIT_FOR_SAFE_MOMENT;
        }
        if (topic.equals("night.open_inventory") && queuedRelevant("book.open", view)) {
            return Gate.WAIT_FOR_ORDERING;
        }
        if (OnboardingPolicy.needsInventoryIntroduction(topic) && queuedRelevant("inventory.seats", view)) {
            return Gate.WAIT_FOR_ORDERING;
        }
        return Gate.READY;
    }

    /**
     * Looks only at whether such a candidate is queued and relevant, not at its own gate.
     */
    private boolean queuedRelevant(String topic, PlayerGameView view) {
        return candidates.values().stream().anyMatch(candidate ->
                candidate.step().clip().equals(topic) && runtime.triggers.relevant(topic, view));
    }

    /**
     * Used to ask about one topic without removing retired candidates, unlike next.
     */
    boolean ready(String topic, PlayerGameView view, Minecraft client) {
        return candidates.values().stream().anyMatch(candidate -> candidate.step().clip().equals(topic)
                && gate(candidate, view, client) == Gate.READY);
    }

    /**
     * Connection and room epoch come from the participant context; match and viewer come from the
     * view.
     */
    private Scope scope(PlayerGameView view) {
        return new Scope(runtime.participant.connection, runtime.participant.roomEpoch,
                view.matchId(), view.selfId());
    }

    /**
     * When no room view exists, scope.room must itself be null. When one exists, the player's
     * surface must be ACTIVE_PARTICIPANT and its match must equal the scope's. Observing or an
     * ended participant always fails.
     */
    private boolean owns(Scope scope) {
        RoomView room = ClientRoomState.view();
        return scope.connection() != null && scope.connection().equals(ClientRoomSession.token())
                && scope.connection().equals(runtime.participant.connection)
                && Objects.equals(scope.room(), runtime.participant.roomEpoch)
                && Objects.equals(scope.room(), room == null ? null : room.roomEpoch())
                && (room == null || room.surface() == PlayerSurface.ACTIVE_PARTICIPANT
                && scope.match().equals(room.matchId()))
                && !ClientAudienceState.observing()
                && scope.match().equals(runtime.participant.match)
                && scope.viewer().equals(runtime.participant.viewer) && !runtime.participant.ended;
    }

    /**
     * For "prompt.new" the subject is the list of answerable prompt ids, so a new prompt makes a
     * new occurrence. For "document.read" it is the document id plus revision. Other topics fall
     * back to the surface exposure subject, the visible target handle for "target.*", the
     * workspace for "book.*", "role.*" and "letter.*", or null.
     */
    private Occurrence occurrence(Scope scope, PlayerGameView view, String topic) {
        OnboardingSurfaceExposures.Exposure exposure = runtime.surfaces.current(topic);
        Object subject = switch (topic) {
            case "vote.turn" -> view.meeting() == null ? null : view.meeting().currentNominee();
            case "prompt.new" -> view.prompts().stream()
                    .filter(PendingPromptView::canAnswer).map(PendingPromptView::promptId).toList();
            case "document.read" -> runtime.exposures.physicalDocument == null ? null
                    : List.of(runtime.exposures.physicalDocument.id(), runtime.exposures.physicalDocument.revision());
            default -> exposure != null ? exposure.subject()
                    : topic.startsWith("target.") ? runtime.exposures.visibleTargetHandle
                    : topic.startsWith("book.") || topic.startsWith("role.")
                    || topic.startsWith("letter.")
                    ? runtime.exposures.currentWorkspace : null;
        };
        return new Occurrence(scope, view.round(), topic, subject);
    }

    private StepDefinition step(String topic) {
        Completion completion = switch (topic) {
            case "book.open", "inventory.open",
                    "night.open_inventory", "role.read" -> Completion.VIEW_VISIBLE;
            // Decided when the step is built: if no selector anchor is found on the current
            // screen, being presented is enough to complete it.
            case "ability.find" -> runtime.anchors.current(
                    OnboardingAnchors.Id.SELECTOR, net.minecraft.client.Minecraft.getInstance().gui.screen()) == null
                    ? Completion.PRESENTED : Completion.VIEW_VISIBLE;
            case "target.list", "target.list_auto",
                    "target.guesses", "target.guesses_auto" ->
                    Completion.INTERACTION_STATE_VISIBLE;
            default -> Completion.PRESENTED;
        };
        return new StepDefinition(topic, completion);
    }

    /**
     * Checks run in order, so "book.open" is INTRODUCTION before the "book." prefix could make it
     * REFERENCE.
     */
    private static Priority priority(String topic) {
        if (topic.equals("vote.turn")
                || topic.equals("meeting.early_end")
                || topic.equals("prompt.new")) return Priority.REQUIRED_CHOICE;
        if (topic.equals("book.open")
                || topic.equals("inventory.seats")) return Priority.INTRODUCTION;
        if (topic.startsWith("target.") || topic.startsWith("ability.")
                || topic.equals("night.open_inventory")
                || topic.equals("meeting.arrive")
                || topic.equals("night.return_home")) return Priority.CURRENT_ACTION;
        if (topic.startsWith("role.") || topic.startsWith("team.")
                || topic.startsWith("book.")) return Priority.REFERENCE;
        return Priority.CONTEXT;
    }

}

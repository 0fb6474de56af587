/*
 * Runs a night's locked ability intents through a fixed sequence of resolution steps, one step per
 * tick. begin snapshots the intents and the ability objects they refer to. tick advances only
 * while session resolution is stable and no prompt is pending, and resolve drives ticks in a loop
 * until completion, a pending prompt, or a tick that makes no progress. After the lethal step the
 * resolver waits in DEATH_EFFECTS until session resolution settles, and before the information
 * step it checks whether the game has ended; reset returns it to IDLE.
 */
package net.dornerex.veiled.game.action;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.DeathCause;
import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;
import net.dornerex.veiled.game.ability.PendingActionDeathPolicy;
import net.dornerex.veiled.game.ability.ResolutionStep;
import net.dornerex.veiled.game.event.GameEvent;

public final class NightResolver {
    private final GameSession session;
    private final AbilityExecutor executor;

    /**
     * Snapshot of the night's intents taken by begin; empty before that and after reset.
     */
    private Map<UUID, AbilityIntent> intents = Map.of();
    /**
     * Ability objects looked up once at begin, keyed by instance id; a step skips any intent whose
     * actor no longer holds that object.
     */
    private Map<UUID, AbilityInstance> lockedAbilities = Map.of();
    private int stepIndex;
    private boolean started;
    private boolean complete;
    private NightResolutionState state = NightResolutionState.IDLE;


    /**
     * Fixed step order; stepIndex points at the next step to run.
     */
    private static final List<ResolutionStep> STEPS = List.of(ResolutionStep.INFORMATION_MODIFIERS, ResolutionStep.CONTROL,
            ResolutionStep.PROTECTION_AND_LETHAL, ResolutionStep.POST_LETHAL, ResolutionStep.NIGHT_END,
            ResolutionStep.INFORMATION);

    public NightResolver(GameSession session, AbilityExecutor executor,
                         EffectResolver effects) {
        this.session = session;
        this.executor = executor;
    }

    /**
     * Keeps ticking while each tick makes progress. A tick that leaves both step and state
     * unchanged, for example because session resolution is unstable, ends the loop instead of
     * spinning.
     */
    public void resolve(Map<UUID, AbilityIntent> intents) {
        begin(intents);
        while (!complete && !session.prompts().hasPending()) {
            var previousStep = stepIndex;
            var previousState = state;
            tick(session.currentTick());
            if (complete || session.prompts().hasPending()
                    || previousStep != stepIndex || previousState != state) {
                continue;
            }
            break;
        }
    }

    public void begin(Map<UUID, AbilityIntent> intents) {
        this.intents = Map.copyOf(intents);
        // Collecting into an unmodifiable map throws if two intents share an ability instance id.
        lockedAbilities = intents.values().stream().collect(Collectors.toUnmodifiableMap(
                AbilityIntent::abilityInstanceId,
                intent -> session.findAbility(session.player(intent.actorId()), intent.abilityInstanceId())));
        stepIndex = 0;
        started = true;
        complete = false;
        state = NightResolutionState.INFORMATION_MODIFIERS;
    }

    public void tick(long currentTick) {
        if (!started || complete) {
            return;
        }
        // Nothing advances while session resolution is unstable; a later tick retries.
        if (!session.resolution().stable()) {
            return;
        }
        // After the lethal step, this pumps pending death effects. The resolver stays in
        // DEATH_EFFECTS until they settle, then takes the next step's state and carries on within
        // this same tick.
        if (state == NightResolutionState.DEATH_EFFECTS) {
            session.resolution().pump();
            if (!session.resolution().stable()) {
                return;
            }
            state = nextState();
        }
        // Before INFORMATION runs, a decided game ends the night early, so no information step is
        // resolved after a win.
        if (beforeInformationBoundary()) {
            if (!session.resolution().stable()) {
                return;
            }
            if (finishIfTerminal()) {
                return;
            }
        }
        if (stepIndex >= STEPS.size()) {
            state = NightResolutionState.COMPLETE;
            complete = true;
            return;
        }
        // stepIndex is incremented before resolving, so a step that raises a prompt is not rerun
        // on the next tick.
        var step = STEPS.get(stepIndex++);
        state = stateFor(step);
        var results = resolveStepSnapshot(step, intents);
        // Lethal-step results are applied as night kills, and every other step's results as
        // ability results.
        session.applyAbilityResolutions(results,
                step == ResolutionStep.PROTECTION_AND_LETHAL ? DeathCause.NIGHT_KILL : DeathCause.ABILITY);
        // Returns so that the next tick handles death effects before POST_LETHAL.
        if (step == ResolutionStep.PROTECTION_AND_LETHAL) {
            state = NightResolutionState.DEATH_EFFECTS;
            return;
        }
        if (session.prompts().hasPending()) {
            return;
        }
        // Example: after INFORMATION, the sixth step, stepIndex is 6, which equals STEPS.size(),
        // so the night is complete.
        complete = stepIndex >= STEPS.size();
        if (complete) {
            state = NightResolutionState.COMPLETE;
        }
    }

    private boolean beforeInformationBoundary() {
        return stepIndex < STEPS.size() && STEPS.get(stepIndex) == ResolutionStep.INFORMATION;
    }

    private NightResolutionState nextState() {
        if (stepIndex >= STEPS.size()) {
            return NightResolutionState.COMPLETE;
        }
        return stateFor(STEPS.get(stepIndex));
    }

    /**
     * Finishes when an outcome is already set or, failing that, when checkWinConditions reports a
     * win.
     */
    private boolean finishIfTerminal() {
        if (session.outcome() == null && !session.checkWinConditions()) {
            return false;
        }
        complete = true;
        state = NightResolutionState.COMPLETE;
        return true;
    }

    private NightResolutionState stateFor(ResolutionStep step) {
        return switch (step) {
            case INFORMATION_MODIFIERS -> NightResolutionState.INFORMATION_MODIFIERS;
            case CONTROL -> NightResolutionState.CONTROL;
            case PROTECTION_AND_LETHAL -> NightResolutionState.LETHAL;
            case DEATH_EFFECTS -> NightResolutionState.DEATH_EFFECTS;
            case POST_LETHAL -> NightResolutionState.POST_LETHAL;
            case NIGHT_END -> NightResolutionState.NIGHT_END;
            case INFORMATION -> NightResolutionState.INFORMATION;
        };
    }

    public boolean started() {
        return started;
    }

    public boolean complete() {
        return complete;
    }

    public NightResolutionState state() {
        return state;
    }

    /**
     * Clears the snapshot and returns to IDLE so that begin can start a new night.
     */
    public void reset() {
        started = false;
        complete = false;
        state = NightResolutionState.IDLE;
        intents = Map.of();
        lockedAbilities = Map.of();
        stepIndex = 0;
    }


    /**
     * Intents belonging to this step run first, in sorted order; then the results of automatic
     * abilities triggered by a NightStep event for the same step are appended.
     */
    private List<AbilityResolution> resolveStepSnapshot(ResolutionStep step, Map<UUID, AbilityIntent> intents) {
        var results = new ArrayList<AbilityResolution>();

        for (var intent : orderedIntents(intents)) {
            var actor = session.player(intent.actorId());
            var ability = lockedAbilities.get(intent.abilityInstanceId());
            // Skips abilities the actor has lost since begin.
            if (!actor.abilities().contains(ability)) {
                continue;
            }
            var definition = ability.definition();
            // Dead actors still act unless their ability's pending death policy is
            // CANCEL_ON_DEATH.
            if (definition.resolutionStep() != step
                    || (!actor.alive() && definition.pendingDeathPolicy() == PendingActionDeathPolicy.CANCEL_ON_DEATH)) {
                continue;
            }
            results.add(executor.executePending(intent));
        }
        results.addAll(session.events().dispatchAutomatic(
                new GameEvent.NightStep(session.round(), step),
                ability -> ability.definition().resolutionStep() == step));

        return results;
    }

    /**
     * Sorts by seat index, then ability definition id, then instance id, so results come in a
     * fixed order; for example, an intent from seat 1 runs before one from seat 3.
     */
    private List<AbilityIntent> orderedIntents(Map<UUID, AbilityIntent> intents) {
        return intents.values().stream()
                .sorted(Comparator.comparingInt((AbilityIntent intent) ->
                                session.player(intent.actorId()).seatIndex())
                        .thenComparing(intent -> lockedAbilities.get(intent.abilityInstanceId()).definition().id())
                        .thenComparing(AbilityIntent::abilityInstanceId))
                .toList();
    }
}

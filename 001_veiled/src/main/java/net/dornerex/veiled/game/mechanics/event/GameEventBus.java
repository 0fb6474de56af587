/*
 * Matches game events against each seated player's abilities. It then either resolves the matching
 * automatic abilities or collects prompts for the prompted ones. Both paths use resumable cursors
 * that walk events, then players in seat order, then each player's abilities sorted by definition
 * id and instance id, so a paused run resumes in the same order. Automatic dispatch can also
 * register deferred choices with the session as it goes. eventSequence is state shared across all
 * prompt cursors of this bus and keeps their prompt id inputs distinct.
 */
package net.dornerex.veiled.game.mechanics.event;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityIntent;
import net.dornerex.veiled.game.mechanics.ability.event.AbilityTrigger;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.ability.policy.TriggerInteraction;
import net.dornerex.veiled.game.mechanics.ability.target.AbilityTarget;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpecContext;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityExecutor;
import net.dornerex.veiled.game.mechanics.action.resolution.AbilityResolution;
import net.dornerex.veiled.game.mechanics.choice.DeferredChoiceService;
import net.dornerex.veiled.game.mechanics.prompt.PendingAbilityPrompt;
import net.dornerex.veiled.game.mechanics.prompt.PromptRoute;
import net.dornerex.veiled.game.mechanics.resolution.ExactWork;
import net.dornerex.veiled.game.mechanics.resolution.ResolutionWorkBudget;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.TickMath;
import net.dornerex.veiled.game.session.state.GameSession;

public final class GameEventBus {

    private final GameSession session;
    private final AbilityExecutor executor;
    /**
     * Incremented only when a prompt cursor enters an event and never reset, so the numbers are
     * unique for the life of this bus. Automatic cursors never touch it.
     */
    private long eventSequence;

    public GameEventBus(GameSession session, AbilityExecutor executor) {
        this.session = session;
        this.executor = executor;
    }

    /**
     * Copies the events first so later changes to the caller's collection cannot shift the
     * cursor's indices. It then steps until done; step throws if a single evaluation cannot finish
     * even with the maximum budget.
     */
    public List<AbilityResolution> dispatchAutomatic(Collection<GameEvent> events) {
        AutomaticDispatchCursor cursor = automaticCursor(List.copyOf(events));
        while (cursor.hasNext()) {
            cursor.step();
        }
        return cursor.completedResults();
    }

    /**
     * Every ability passes the filter and deferred choices are acquired. The list is used as
     * passed, so the caller must not change it while the cursor runs.
     */
    public AutomaticDispatchCursor automaticCursor(List<GameEvent> events) {
        return automaticCursor(events, ability -> true, true);
    }

    public AutomaticDispatchCursor automaticCursor(
      List<GameEvent> events,
      Predicate<AbilityInstance> filter,
      boolean acquireDeferred
    ) {
        return new AutomaticDispatchCursor() {

            // All walk state lives in the anonymous class, so each call returns an independent
            // cursor over the same session and executor.
            private final List<AbilityResolution> results = new ArrayList<>();
            private int eventIndex;
            private int playerIndex;
            private int abilityIndex;
            private List<GamePlayer> players = List.of();
            private List<AbilityInstance> abilities = List.of();
            // Stays "start" until the first slot is visited.
            private String position = "start";
            // Non-null while an automatic ability's evaluation is in progress and not yet
            // finished.
            private ExactWork<AbilityResolution> evaluation;

            @Override
            public boolean hasNext() {
                // An unfinished evaluation counts as remaining work, so hasNext stays true until
                // advance has finished it, even when the index walk is already past the end.
                if (evaluation != null) {
                    return true;
                }
                while (eventIndex < events.size()) {
                    // Players are read again from the session at the start of each event, so seat
                    // changes made while earlier events resolved are seen by later ones. Within
                    // one event the list is fixed.
                    if (players.isEmpty()) {
                        players = session.playersBySeat();
                    }
                    while (playerIndex < players.size()) {
                        // hasNext only moves the indices into position and never uses up a slot,
                        // so calling it again returns the same answer without moving.
                        if (abilityIndex < abilities.size()) {
                            return true;
                        }
                        // A non-empty list that has been fully visited means this player is done.
                        // Clearing it lets the next pass load the next player's abilities.
                        if (!abilities.isEmpty()) {
                            playerIndex++;
                            abilityIndex = 0;
                            abilities = List.of();
                            continue;
                        }
                        // Loaded lazily, so a player's abilities are captured when the walk
                        // reaches that player, not when the event starts. A player with no
                        // abilities is skipped at once.
                        abilities = orderedAbilities(players.get(playerIndex));
                        if (!abilities.isEmpty()) {
                            return true;
                        }
                        playerIndex++;
                    }
                    // The inner loop only exits after clearing the abilities or never loading
                    // them, so abilities is already empty and abilityIndex is already 0 when the
                    // next event starts.
                    eventIndex++;
                    playerIndex = 0;
                    players = List.of();
                }
                return false;
            }

            @Override
            public boolean evaluating() {
                return evaluation != null;
            }

            @Override
            public boolean advance(ResolutionWorkBudget budget) {
                // beginCandidate throws once the walk is complete, so callers must check hasNext
                // before calling advance.
                if (evaluation == null) {
                    beginCandidate();
                }
                // The slot did not qualify for automatic evaluation, but the ability index still
                // moved, so this call counts as a finished unit of progress.
                if (evaluation == null) {
                    return true;
                }
                // False means the budget ran out partway through. The evaluation stays set, so the
                // next advance resumes it instead of starting a new slot.
                if (!evaluation.advance(budget)) {
                    return false;
                }
                results.add(evaluation.completedValue());
                evaluation = null;
                return true;
            }

            @Override
            public void cancel() {
                // Cancels only the evaluation in progress. The indices, the collected results and
                // any deferred choices already acquired are left as they are.
                if (evaluation != null) {
                    evaluation.cancel();
                }
            }

            // Uses up exactly one ability slot. The index is incremented before any test, so a
            // slot that fails every check is skipped for good.
            private void beginCandidate() {
                if (!hasNext()) {
                    throw new IllegalStateException("Automatic dispatch is complete");
                }
                var event = events.get(eventIndex);
                var player = players.get(playerIndex);
                var ability = abilities.get(abilityIndex++);
                // Set for every visited slot, including slots that neither acquire a choice nor
                // start an evaluation, so it always names the last slot reached.
                position = event + ":" + player.id() + ":" + ability.definition().id() + ":" + ability.instanceId();
                // Deferred abilities register a pending choice with the session instead of being
                // evaluated. The checkpoint comes from the definition's policy for the current
                // phase.
                if (
                  acquireDeferred &&
                  filter.test(ability) &&
                  ability.definition().triggerInteraction() == TriggerInteraction.DEFERRED &&
                  matches(player, ability, event) &&
                  executor.canTrigger(player, ability, event)
                ) {
                    var checkpoint = ability
                      .definition()
                      .deferredCheckpointPolicy()
                      .checkpoint(session.phase());
                    // Abilities whose dysfunction policy is UNRELIABLE_INFORMATION register as
                    // information-only. Every other policy is marked as able to change the
                    // outcome.
                    session
                      .choices()
                      .acquire(
                        player.id(),
                        ability,
                        event,
                        ability
                          .definition()
                          .effectiveTargetSpec(new TargetSpecContext(session, player, ability)),
                        DeferredChoiceService.RolePolicy.RETAIN_ACQUIRED,
                        checkpoint,
                        ability.definition().promptTimeoutPolicy(),
                        Set.of(),
                        null,
                        ability.definition().dysfunctionPolicy() == DysfunctionPolicy.UNRELIABLE_INFORMATION
                          ? DeferredChoiceService.OutcomeRelevance.INFORMATION_ONLY
                          : DeferredChoiceService.OutcomeRelevance.CAN_CHANGE_OUTCOME
                      );
                }
                // triggerInteraction can equal only one of DEFERRED and AUTOMATIC, so at most one
                // branch acts per slot. Here matches runs before the interaction test, so a
                // deferred ability's event rule is evaluated twice for the same slot.
                if (
                  filter.test(ability) &&
                  matches(player, ability, event) &&
                  ability.definition().triggerInteraction() == TriggerInteraction.AUTOMATIC &&
                  executor.canTrigger(player, ability, event)
                ) evaluation =
                  executor.begin(
                    new AbilityIntent(
                      player.id(),
                      ability.instanceId(),
                      new AbilityTarget.NoTarget()
                    ),
                    event
                  );
            }

            @Override
            public List<AbilityResolution> completedResults() {
                // Throws while any slot or evaluation remains, so partial results can only be read
                // through evaluatedResults.
                if (hasNext()) {
                    throw new IllegalStateException("Automatic dispatch is incomplete");
                }
                return List.copyOf(results);
            }

            @Override
            public List<AbilityResolution> evaluatedResults() {
                return List.copyOf(results);
            }

            @Override
            public String position() {
                return position;
            }
        };
    }

    /**
     * Drains a prompt cursor over a copy of the events. The prompt deadlines are stamped at the
     * end, from the session tick at that moment.
     */
    public List<PendingAbilityPrompt> collectPrompts(Collection<GameEvent> events) {
        PromptDiscoveryCursor cursor = promptCursor(List.copyOf(events));
        while (cursor.hasNext()) {
            cursor.step();
        }
        return cursor.completedPrompts();
    }

    /**
     * Unlike the automatic cursor, this one reads the seat list once when it is created and reuses
     * it for every event. The events list is used as passed.
     */
    public PromptDiscoveryCursor promptCursor(List<GameEvent> events) {
        return new PromptDiscoveryCursor() {
            private final List<PendingAbilityPrompt> prompts = new ArrayList<>();
            private final List<GamePlayer> players = session.playersBySeat();
            private int eventIndex;
            private int playerIndex;
            private int abilityIndex;
            // promptSequence counts prompts within the current event, and sequence is that event's
            // bus-wide number. Together they give each prompt a distinct raw id.
            private int promptSequence;
            private long sequence;
            private boolean entered;
            private List<AbilityInstance> abilities = List.of();

            @Override
            public boolean hasNext() {
                while (eventIndex < events.size()) {
                    // The entered flag means repeated hasNext calls on the same event take only
                    // one bus sequence number. An event that yields no prompts still uses up a
                    // number.
                    if (!entered) {
                        sequence = eventSequence++;
                        promptSequence = 0;
                        entered = true;
                    }
                    while (playerIndex < players.size()) {
                        if (abilityIndex < abilities.size()) {
                            return true;
                        }
                        if (!abilities.isEmpty()) {
                            playerIndex++;
                            abilityIndex = 0;
                            abilities = List.of();
                            continue;
                        }
                        abilities = orderedAbilities(players.get(playerIndex));
                        if (!abilities.isEmpty()) {
                            return true;
                        }
                        playerIndex++;
                    }
                    eventIndex++;
                    playerIndex = 0;
                    entered = false;
                }
                return false;
            }

            @Override
            public void step() {
                // Uses up one ability slot before testing it, as beginCandidate does, so a slot
                // that does not match is skipped permanently.
                if (!hasNext()) {
                    throw new IllegalStateException("Prompt discovery complete");
                }
                var event = events.get(eventIndex);
                var player = players.get(playerIndex);
                var ability = abilities.get(abilityIndex++);
                // Only PROMPTED abilities produce prompts. This path applies no filter and does no
                // deferred handling.
                if (
                  matches(player, ability, event) &&
                  ability.definition().triggerInteraction() == TriggerInteraction.PROMPTED &&
                  executor.canTrigger(player, ability, event)
                ) {
                    // nameUUIDFromBytes builds a name-based MD5 UUID, so the same match id, event
                    // sequence and counter always give the same id. For example, the second prompt
                    // of event sequence 4 hashes a string ending in ":prompt:4:1".
                    var rawPromptId = session.matchId().value() + ":prompt:" + sequence + ":" + promptSequence++;
                    var promptId = UUID.nameUUIDFromBytes(rawPromptId.getBytes(StandardCharsets.UTF_8));
                    // Records the owner's current role generation. completedPrompts rebuilds each
                    // prompt with a deadline computed when the results are read, so callers never
                    // receive the 0 passed here.
                    prompts.add(
                      new PendingAbilityPrompt(
                        promptId,
                        player.id(),
                        ability.instanceId(),
                        event,
                        ability
                          .definition()
                          .effectiveTargetSpec(new TargetSpecContext(session, player, ability)),
                        ability.definition().promptVisibility(),
                        0,
                        player.roleGeneration(),
                        PromptRoute.TRIGGER_NOW
                      )
                    );
                }
            }

            @Override
            public List<PendingAbilityPrompt> completedPrompts() {
                if (hasNext()) {
                    throw new IllegalStateException("Prompt discovery incomplete");
                }
                // One deadline serves the whole batch. TickMath derives it from the current tick
                // and the configured timeout when the results are read, and each call computes it
                // afresh.
                var deadline = TickMath.deadline(
                  session.currentTick(),
                  session.config().triggeredPromptTimeoutTicks()
                );
                return prompts
                  .stream()
                  .map(prompt ->
                    new PendingAbilityPrompt(
                      prompt.promptId(),
                      prompt.player(),
                      prompt.abilityInstance(),
                      prompt.trigger(),
                      prompt.targetSpec(),
                      prompt.visibility(),
                      deadline,
                      prompt.ownerRoleGeneration(),
                      prompt.route()
                    )
                  )
                  .toList();
            }
        };
    }

    /**
     * Sorts by definition id, then instance id, so the visiting order does not depend on the order
     * of the player's collection. For example, two instances of one definition are visited in
     * instance-id order.
     */
    private List<AbilityInstance> orderedAbilities(GamePlayer player) {
        return player
          .abilities()
          .stream()
          .sorted(
            Comparator.comparing((AbilityInstance ability) -> ability.definition().id()).thenComparing(
              AbilityInstance::instanceId
            )
          )
          .toList();
    }

    /**
     * Both the trigger kind and the ability's own event rule must accept the event. The trigger
     * check runs first, so the rule is skipped when the kind does not match.
     */
    private boolean matches(GamePlayer owner, AbilityInstance ability, GameEvent event) {
        return (
          triggerMatches(ability.definition().trigger(), event) &&
          ability.definition().eventRule().matches(session, owner, ability, event)
        );
    }

    private boolean triggerMatches(AbilityTrigger trigger, GameEvent event) {
        // The switch has no default branch, so a new event type without a case fails to compile.
        // Each event maps to exactly one trigger; for example, DeathsFinalized matches only
        // ON_DEATH_BATCH, while each PlayerDied matches ON_DEATH.
        return switch (event) {
            case GameEvent.GameStarted ignored -> trigger == AbilityTrigger.START_OF_GAME;
            case GameEvent.MorningStarted ignored -> trigger == AbilityTrigger.ON_MORNING;
            case GameEvent.MeetingStarted ignored -> trigger == AbilityTrigger.ON_MEETING_START;
            case GameEvent.EveningStarted ignored -> trigger == AbilityTrigger.ON_EVENING;
            case GameEvent.PlayerDied ignored -> trigger == AbilityTrigger.ON_DEATH;
            case GameEvent.DeathsFinalized ignored -> trigger == AbilityTrigger.ON_DEATH_BATCH;
            case GameEvent.AbilityResolved ignored -> trigger == AbilityTrigger.ON_ABILITY_RESOLVED;
            case GameEvent.EarlyEndCalled ignored -> trigger == AbilityTrigger.ON_EARLY_END_CALL;
            case GameEvent.PlayerExecuted ignored -> trigger == AbilityTrigger.ON_EXECUTION;
            case GameEvent.PlayerNominated ignored -> trigger == AbilityTrigger.ON_NOMINATION;
            case GameEvent.VoteLocked ignored -> trigger == AbilityTrigger.ON_VOTE_LOCK;
            case GameEvent.VoteProgressed ignored -> trigger == AbilityTrigger.ON_VOTE_PROGRESS;
            case GameEvent.PlayerAddedToExecutionBoard ignored -> trigger == AbilityTrigger.ON_EXECUTION_BOARD_ENTRY;
            case GameEvent.MeetingEnded ignored -> trigger == AbilityTrigger.ON_MEETING_END;
            case GameEvent.ExecutionBoardFinalized ignored -> trigger == AbilityTrigger.ON_EXECUTION_BOARD_FINALIZED;
            case GameEvent.PlayerRevived ignored -> trigger == AbilityTrigger.ON_REVIVE;
            case GameEvent.RoleChanged ignored -> trigger == AbilityTrigger.ON_ROLE_CHANGE;
            case GameEvent.NightStep ignored -> trigger == AbilityTrigger.EACH_NIGHT;
        };
    }
}

/*
 * Decides which abilities react to a game event, then either runs them at once (automatic) or
 * turns them into pending prompts (prompted). Players are visited in seat order and each player's
 * abilities by definition id, then instance id, so the same state always gives the same order. An
 * ability reacts only when its trigger kind matches the event, its event rule accepts it, and the
 * executor allows it. Automatic dispatch runs in one call or through a cursor that checks one
 * ability per step.
 */
package net.dornerex.veiled.game.event;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.TickMath;
import net.dornerex.veiled.game.ability.AbilityInstance;
import net.dornerex.veiled.game.ability.AbilityIntent;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.AbilityTrigger;
import net.dornerex.veiled.game.ability.TargetSpecContext;
import net.dornerex.veiled.game.ability.TriggerInteraction;
import net.dornerex.veiled.game.action.AbilityExecutor;
import net.dornerex.veiled.game.action.AbilityResolution;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.prompt.PendingAbilityPrompt;

public final class GameEventBus {
    private final GameSession session;
    private final AbilityExecutor executor;
    /**
     * Advances once for every event given to collectPrompts, even when that event yields no
     * prompt, so prompt ids from different calls stay distinct.
     */
    private long eventSequence;

    public GameEventBus(GameSession session, AbilityExecutor executor) {
        this.session = session;
        this.executor = executor;
    }

    /**
     * The filter is tested first, so abilities it rejects never reach the trigger or executor
     * checks. Each matching ability runs with no explicit target and uses the event as context.
     */
    public List<AbilityResolution> dispatchAutomatic(GameEvent event,
            Predicate<AbilityInstance> filter) {
        List<AbilityResolution> results = new ArrayList<>();
        for (GamePlayer player : session.playersBySeat()) {
            for (AbilityInstance ability : orderedAbilities(player)) {
                if (filter.test(ability) && matches(player, ability, event)
                        && ability.definition().triggerInteraction() == TriggerInteraction.AUTOMATIC
                        && executor.canTrigger(player, ability, event)) {
                    results.add(executor.execute(new AbilityIntent(player.id(), ability.instanceId(),
                            new AbilityTarget.NoTarget()), event));
                }
            }
        }
        return results;
    }


    /**
     * Drives a cursor to its end over a List.copyOf snapshot of the events, which throws if any
     * event is null.
     */
    public List<AbilityResolution> dispatchAutomatic(Collection<GameEvent> events) {
        AutomaticDispatchCursor cursor = automaticCursor(List.copyOf(events));
        while (cursor.hasNext()) {
            cursor.step();
        }
        return cursor.completedResults();
    }

    /**
     * The cursor re-reads players in seat order at the start of each event, while a player's
     * ability list stays fixed once loaded. Example: for events E1 and E2, player A with abilities
     * x and y, and player B with none, the steps run E1/A/x, E1/A/y, E2/A/x and E2/A/y, and
     * hasNext skips B.
     */
    public AutomaticDispatchCursor automaticCursor(List<GameEvent> events) {
        return new AutomaticDispatchCursor() {
            private final List<AbilityResolution> results = new ArrayList<>();
            private int eventIndex;
            private int playerIndex;
            private int abilityIndex;
            private List<GamePlayer> players = List.of();
            private List<AbilityInstance> abilities = List.of();
            private String position = "start";

            // Advances the event/player/ability indices until an unvisited ability is available.
            @Override
            public boolean hasNext() {
                while (eventIndex < events.size()) {
                    // An empty list means this event has not loaded its players yet; if no one is
                    // seated, the list is re-read and the event is skipped.
                    if (players.isEmpty()) {
                        players = session.playersBySeat();
                    }
                    while (playerIndex < players.size()) {
                        if (abilityIndex < abilities.size()) {
                            return true;
                        }
                        // A non-empty list here has been fully visited, so move to the next player
                        // and clear the list so that player's abilities load next.
                        if (!abilities.isEmpty()) {
                            playerIndex++;
                            abilityIndex = 0;
                            abilities = List.of();
                            continue;
                        }
                        // A player with no abilities is skipped without returning.
                        abilities = orderedAbilities(players.get(playerIndex));
                        if (!abilities.isEmpty()) {
                            return true;
                        }
                        playerIndex++;
                    }
                    // Clearing players forces a fresh seat-order read for the next event.
                    eventIndex++;
                    playerIndex = 0;
                    players = List.of();
                }
                return false;
            }

            @Override
            public void step() {
                // hasNext positions the indices, so it must run before they are read; stepping
                // past the end throws.
                if (!hasNext()) {
                    throw new IllegalStateException("Automatic dispatch is complete");
                }
                GameEvent event = events.get(eventIndex);
                GamePlayer player = players.get(playerIndex);
                // The post-increment marks this ability as visited for the next hasNext call.
                AbilityInstance ability = abilities.get(abilityIndex++);
                // Records the last ability examined, even if it did not run, from the event's
                // record string, the player id, the definition id and the instance id.
                position = event + ":" + player.id() + ":" + ability.definition().id() + ":"
                        + ability.instanceId();
                if (matches(player, ability, event)
                        && ability.definition().triggerInteraction() == TriggerInteraction.AUTOMATIC
                        && executor.canTrigger(player, ability, event)) {
                    results.add(executor.execute(new AbilityIntent(player.id(), ability.instanceId(),
                            new AbilityTarget.NoTarget()), event));
                }
            }

            @Override
            public List<AbilityResolution> completedResults() {
                // Results are returned only after every ability has been visited, as an
                // unmodifiable copy.
                if (hasNext()) {
                    throw new IllegalStateException("Automatic dispatch is incomplete");
                }
                return List.copyOf(results);
            }

            @Override
            public String position() {
                return position;
            }
        };
    }

    /**
     * Runs nothing. It builds one prompt for each matching prompted ability and ignores automatic
     * ones.
     */
    public List<PendingAbilityPrompt> collectPrompts(Collection<GameEvent> events) {
        List<PendingAbilityPrompt> prompts = new ArrayList<>();
        for (GameEvent event : events) {
            long sequence = eventSequence++;
            int promptSequence = 0;
            for (GamePlayer player : session.playersBySeat()) {
                for (AbilityInstance ability : orderedAbilities(player)) {
                    if (matches(player, ability, event) && ability
                            .definition().triggerInteraction() == TriggerInteraction.PROMPTED
                            && executor.canTrigger(player, ability, event)) {
                        // Example: the third prompt for the second event on a fresh bus gives
                        // "<match>:prompt:1:2". nameUUIDFromBytes turns that string into a
                        // name-based UUID, so the same string always yields the same id.
                        String rawPromptId = session.matchId().value() + ":prompt:" + sequence + ":"
                                + promptSequence++;
                        UUID promptId = UUID.nameUUIDFromBytes(
                                rawPromptId.getBytes(StandardCharsets.UTF_8));
                        // The target spec is computed now from the current session state. The
                        // deadline comes from the current tick and the configured triggered-prompt
                        // timeout.
                        prompts.add(new PendingAbilityPrompt(promptId, player.id(),
                                ability.instanceId(), event,
                                ability.definition().effectiveTargetSpec(
                                        new TargetSpecContext(session, player, ability)),
                                ability.definition().promptVisibility(),
                                TickMath
                                        .deadline(session.currentTick(),
                                                session.config().triggeredPromptTimeoutTicks())));
                    }
                }
            }
        }
        return List.copyOf(prompts);
    }


    /**
     * The sort makes ability order independent of how the player stores its abilities, and
     * instance ids break ties between equal definition ids.
     */
    private List<AbilityInstance> orderedAbilities(GamePlayer player) {
        return player.abilities().stream()
                .sorted(Comparator.comparing((AbilityInstance ability) -> ability.definition().id())
                        .thenComparing(AbilityInstance::instanceId))
                .toList();
    }

    /**
     * If the trigger kind does not match, && returns before the event rule is called.
     */
    private boolean matches(GamePlayer owner, AbilityInstance ability, GameEvent event) {
        return triggerMatches(ability.definition().trigger(), event)
                && ability.definition().eventRule()
                        .matches(session, owner, ability, event);
    }

    private boolean triggerMatches(AbilityTrigger trigger, GameEvent event) {
        // Only the event's type matters here, so the pattern variables go unused.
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
            case GameEvent.PlayerRevived ignored -> trigger == AbilityTrigger.ON_REVIVE;
            case GameEvent.RoleChanged ignored -> trigger == AbilityTrigger.ON_ROLE_CHANGE;
            case GameEvent.NightStep ignored -> trigger == AbilityTrigger.EACH_NIGHT;
        };
    }
}

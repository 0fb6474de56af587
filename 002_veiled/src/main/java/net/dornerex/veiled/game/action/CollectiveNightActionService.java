/*
 * Runs the shared night choice of the active living Hydra holder and its living accomplices, each
 * of whom gets one decision slot per night. beginNight opens the slots, select and clear edit them
 * during NIGHT_SELECTION, and forceResolveUnresolved turns blank slots into forced skips. lock
 * freezes every slot into a LockedHydraDecision and must come last, because every edit fails once
 * that exists. The slot map and the locked result are the shared state, and the views and states
 * are read from them one participant at a time.
 */
package net.dornerex.veiled.game.action;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.MatchPhase;
import net.dornerex.veiled.game.ability.AbilityTarget;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.game.ability.TargetSpecValidator;
import net.dornerex.veiled.game.core.HydraRules;
import net.dornerex.veiled.game.history.AbilityDecisionRecord;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.server.GameRuleException;

public final class CollectiveNightActionService {
    /**
     * Target rules that select checks every participant's choice against.
     */
    public static final TargetSpec HYDRA_TARGETS = TargetSpec.playerList(1, 2, true, true);
    private final GameSession session;

    /**
     * One participant's slot: a null target with forcedSkip false means undecided, and forcedSkip
     * true means passed; source holds the Hydra holder's id for every slot of a night.
     */
    public record CollectiveDecision(UUID instanceId, UUID participant, UUID source,
                                     AbilityTarget target, boolean forcedSkip) {
    }

    /**
     * Per-slot view for one participant; available is true only during NIGHT_SELECTION while that
     * participant is not locked.
     */
    public record CollectiveDecisionView(UUID instanceId, AbilityTarget target, NightDecisionState state,
                                  boolean locked, boolean available) {
    }

    public record LockedHydraDecision(int round, UUID hydra, List<UUID> participants,
                                      Map<UUID, Set<UUID>> selections) {
        /**
         * Copies the participant list and each selected set, so the caller's collections cannot
         * change the locked result afterwards.
         */
        public LockedHydraDecision {
            participants = List.copyOf(participants);
            selections = selections.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(Map.Entry::getKey, entry -> Set.copyOf(entry.getValue())));
        }

        /**
         * True only when every participant has a selection and all of them equal the first
         * participant's. For participants [H, A] with selections {H: {x}, A: {x}} it is true; if A
         * passed, A has no entry, the sizes differ (1 vs 2) and it is false.
         */
        public boolean unanimous() {
            if (participants.isEmpty() || selections.size() != participants.size()) {
                return false;
            }
            var first = selections.get(participants.getFirst());
            return first != null && participants.stream().map(selections::get).allMatch(first::equals);
        }

        /**
         * The Hydra holder's own selected players, or an empty set if the holder passed.
         */
        public Set<UUID> hydraSelection() {
            return selections.getOrDefault(hydra, Set.of());
        }
    }

    /**
     * Slots keyed by instance id; insertion order keeps the Hydra holder first and then the
     * accomplices, and lock uses that order for its participant list.
     */
    private final Map<UUID, CollectiveDecision> decisions = new LinkedHashMap<>();

    /**
     * Null until lock runs; once set, every edit is refused.
     */
    private LockedHydraDecision lockedHydra;

    public CollectiveNightActionService(GameSession session) {
        this.session = session;
    }

    /**
     * Each call discards the previous night's slots and lock. In round 0, or with no active living
     * holder, no slots are opened and a later lock does nothing.
     */
    public void beginNight() {
        decisions.clear();

        lockedHydra = null;
        if (session.round() == 0) {
            return;
        }
        HydraRules.activeLivingHolder(session).ifPresent(hydra -> {
            var participants = Stream.concat(Stream.of(hydra.id()),
                            HydraRules.livingAccomplices(session).stream().map(GamePlayer::id))
                    .toList();
            for (var participant : participants) {
                // Name-based UUID built from match id, round and participant, so the same three
                // inputs always give the same instance id.
                var value = session.matchId().value() + ":" + session.round() + ":hydra_consensus:" + participant;
                var instance = UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
                decisions.put(instance, new CollectiveDecision(instance, participant, hydra.id(), null, false));
            }
            session.audit("hydra_collective_open", hydra.id() + ":" + participants);
        });
    }

    public boolean handles(UUID instanceId) {
        return decisions.containsKey(instanceId);
    }

    /**
     * Checks run in order: phase, then ownership of the slot, then locks; the first failure throws
     * a GameRuleException with its code.
     */
    private CollectiveDecision editable(UUID participant, UUID instanceId) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION) {
            throw new GameRuleException("NOT_NIGHT");
        }
        var decision = decisions.get(instanceId);
        if (decision == null || !decision.participant().equals(participant)) {
            throw new GameRuleException("ABILITY_NOT_OWNED");
        }
        if (selectionLocked(participant)) {
            throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        }
        return decision;
    }

    public void select(UUID participant, UUID instanceId, AbilityTarget target) {
        var decision = editable(participant, instanceId);
        // Validation takes the participant as the actor, not the Hydra holder.
        if (!TargetSpecValidator.valid(session, session.player(participant), HYDRA_TARGETS, target)) {
            throw new GameRuleException("INVALID_TARGET");
        }
        // Records are immutable, so each edit replaces the whole slot; a new selection also undoes
        // an earlier forced skip.
        decisions.put(instanceId, new CollectiveDecision(instanceId, participant, decision.source(), target, false));
        session.audit("hydra_collective_select", participant + ":" + instanceId + ":" + target);
    }

    public void clear(UUID participant, UUID instanceId) {
        var decision = editable(participant, instanceId);
        decisions.put(instanceId, new CollectiveDecision(instanceId, participant, decision.source(), null, false));
        session.audit("hydra_collective_clear", participant + ":" + instanceId);
    }

    public AbilityTarget selectedTarget(UUID participant, UUID instanceId) {
        var decision = decisions.get(instanceId);
        return decision != null && decision.participant().equals(participant) ? decision.target() : null;
    }

    /**
     * Uses the participant's first slot: a target gives SELECTED, a forced skip gives PASSED, and
     * anything else gives UNRESOLVED; a player with no slot gets NOT_APPLICABLE.
     */
    public NightDecisionState decisionState(UUID participant) {
        return decisions.values().stream()
                .filter(decision -> decision.participant().equals(participant))
                .map(decision -> decision.target() != null
                        ? NightDecisionState.SELECTED
                        : decision.forcedSkip() ? NightDecisionState.PASSED : NightDecisionState.UNRESOLVED)
                .findFirst()
                .orElse(NightDecisionState.NOT_APPLICABLE);
    }

    /**
     * Also true for players without a slot, since NOT_APPLICABLE counts as complete.
     */
    public boolean nightComplete(UUID participant) {
        return decisionState(participant) != NightDecisionState.UNRESOLVED;
    }

    /**
     * Locked either by the collective lock, which covers all participants, or by the session's
     * per-participant night lock.
     */
    public boolean selectionLocked(UUID participant) {
        return lockedHydra != null || session.actions().nightSelectionLocked(participant);
    }

    public List<UUID> unresolvedRequiredIds(UUID participant) {
        return decisions.values().stream()
                .filter(decision -> decision.participant().equals(participant))
                .filter(decision -> decision.target() == null && !decision.forcedSkip())
                .map(CollectiveDecision::instanceId)
                .toList();
    }

    public List<CollectiveDecisionView> viewsFor(UUID participant) {
        // Returns nothing outside the two night phases; during NIGHT_RESOLUTION the views still
        // show targets but are never available.
        if (session.phase() != MatchPhase.NIGHT_SELECTION
                && session.phase() != MatchPhase.NIGHT_RESOLUTION) {
            return List.of();
        }
        return decisions.values().stream()
                .filter(decision -> decision.participant().equals(participant))
                .map(decision -> new CollectiveDecisionView(decision.instanceId(), decision.target(),
                        decisionState(participant),
                        selectionLocked(participant),
                        session.phase() == MatchPhase.NIGHT_SELECTION && !selectionLocked(participant)))
                .toList();
    }

    public int forceResolveUnresolved() {
        return forceResolveUnresolved(null);
    }

    /**
     * A null participant means all slots, otherwise only that participant's; returns how many
     * slots were turned into forced skips.
     */
    public int forceResolveUnresolved(UUID participant) {
        if (session.phase() != MatchPhase.NIGHT_SELECTION) {
            throw new GameRuleException("NOT_NIGHT");
        }
        // After lock, a per-participant call quietly returns 0, while the all-slots call throws.
        if (lockedHydra != null && participant != null) {
            return 0;
        }
        if (lockedHydra != null) {
            throw new GameRuleException("NIGHT_CHOICES_LOCKED");
        }
        var forced = 0;
        for (var entry : decisions.entrySet()) {
            var decision = entry.getValue();
            if (participant != null && !decision.participant().equals(participant)) {
                continue;
            }
            if (decision.target() == null && !decision.forcedSkip()) {
                // setValue replaces the value without changing the map's structure, so iterating
                // entrySet stays valid.
                entry.setValue(new CollectiveDecision(decision.instanceId(), decision.participant(),
                        decision.source(), null, true));
                session.audit("hydra_collective_forced_skip", decision.participant() + ":" + decision.instanceId());
                forced++;
            }
        }
        return forced;
    }

    /**
     * Does nothing if already locked or if no slots were opened, so calling it twice is harmless.
     */
    public void lock() {
        if (lockedHydra != null || decisions.isEmpty()) {
            return;
        }
        // Every slot must be selected or skipped first, so callers run forceResolveUnresolved
        // before locking.
        if (decisions.values().stream().anyMatch(decision -> !nightComplete(decision.participant()))) {
            throw new IllegalStateException("Cannot lock unresolved collective decisions");
        }
        Map<UUID, Set<UUID>> selections = new LinkedHashMap<>();

        for (var decision : decisions.values()) {
            // Only player-list targets enter selections. Passed slots are still written to the
            // ledger as PASSED but leave no entry, which makes unanimous false.
            if (decision.target() instanceof AbilityTarget.PlayerListTarget target) {
                selections.put(decision.participant(), Set.copyOf(target.players()));
                if (session.journal() != null) {
                    session.journal().abilityChoice(decision.participant(), "hydra_consensus", target);
                }
            }
            session.ledger().abilityDecision(session.factContext(),
                    new AbilityDecisionRecord(decision.participant(), decision.instanceId(), "hydra_consensus",
                            decision.forcedSkip() ? AbilityDecisionRecord.DecisionKind.PASSED
                            : AbilityDecisionRecord.DecisionKind.SELECTED, decision.target()));

        }
        // All slots share the holder's id as their source, so the first slot's source names the
        // Hydra.
        lockedHydra = new LockedHydraDecision(session.round(), decisions.values().iterator().next().source(),
                decisions.values().stream().map(CollectiveDecision::participant).toList(),
                selections);
        session.audit("hydra_collective_lock", lockedHydra.toString());
    }
    public Optional<LockedHydraDecision> lockedHydra() {
        return Optional.ofNullable(lockedHydra);
    }
}

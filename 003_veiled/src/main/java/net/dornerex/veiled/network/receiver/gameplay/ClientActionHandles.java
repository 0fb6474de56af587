/*
 * Maps server-side ability instances, collective night decisions and prompts to random per-match
 * handles, and resolves handles sent back by a client into internal ids after checking ownership.
 * One instance is kept per GameSession in a weak map, so it is dropped once the session is no
 * longer strongly reachable. refresh rebuilds a viewer's bindings from their current abilities and
 * collective decisions and prunes prompt handles to those still pending. require and requirePrompt
 * then check a returned handle against the match, round, role generation and current ownership
 * before handing out the internal id.
 */
package net.dornerex.veiled.network.receiver.gameplay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityNature;
import net.dornerex.veiled.game.mechanics.action.night.CollectiveNightActionService;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;

public final class ClientActionHandles {
    /**
     * Weak keys tie each handle table's lifetime to its session object.
     */
    private static final Map<GameSession, ClientActionHandles> MATCHES = new WeakHashMap<>();
    private final UUID matchId;
    /**
     * Identity of a handle: equal slots always yield the same handle, so a handle stays stable
     * across refreshes while these fields do not change.
     */
    private record Slot(UUID viewer, int round, String appearance, String action, int generation, Object issuance) {}
    /**
     * What a handle resolves to, plus the facts that require compares against the live session.
     */
    private record Binding(UUID viewer, UUID internal, int generation, int round, Object issuance, boolean apparent) {}
    private final Map<Slot, UUID> slots = new HashMap<>();
    private final Map<UUID, Binding> bindings = new HashMap<>();
    /**
     * Internal prompt or choice id to handle; prompts holds the reverse direction.
     */
    private final Map<UUID, UUID> promptHandles = new HashMap<>();
    private final Map<UUID, UUID> prompts = new HashMap<>();
    public static ClientActionHandles forSession(GameSession session) {
        return MATCHES.computeIfAbsent(session, ignored -> new ClientActionHandles(session.matchId().value()));
    }
    private ClientActionHandles(UUID matchId) { this.matchId = matchId; }

    /**
     * Rebinds every ability and collective decision the viewer has now, then removes only this
     * viewer's bindings and slots whose handle was not rebound.
     */
    public void refresh(GameSession session, UUID viewer) {
        GamePlayer player = session.player(viewer);
        Set<UUID> active = new HashSet<>();
        for (AbilityInstance ability : player.abilities()) active.add(bindAbility(session, viewer, ability));
        for (CollectiveNightActionService.CollectiveDecisionView decision : session.collectiveNightActions().viewsFor(viewer)) {
            active.add(bindCollective(session, viewer, decision.instanceId()));
        }
        bindings.entrySet().removeIf(entry -> entry.getValue().viewer().equals(viewer) && !active.contains(entry.getKey()));
        slots.entrySet().removeIf(entry -> entry.getKey().viewer().equals(viewer) && !active.contains(entry.getValue()));
        Set<UUID> pending = session.prompts().pending().stream()
                .map(value -> value.promptId())
                .collect(Collectors.toSet());
        session.choices().pending().forEach(value -> pending.add(value.id()));
        // Both key and value views write through, so entries for prompts and choices no longer
        // pending are removed from the maps.
        promptHandles.keySet().retainAll(pending);
        prompts.values().retainAll(pending);
    }

    public UUID bindAbility(GameSession session, UUID viewer, AbilityInstance ability) {
        GamePlayer player = session.player(viewer);
        boolean apparent = ability.nature() == AbilityNature.APPARENT;
        return bind(viewer, session.round(), player.role().apparentDefinition().id(), ability.definition().id(), ability.instanceId(),
                player.roleGeneration(), apparent ? null : ability, apparent);
    }

    public UUID bindCollective(GameSession session, UUID viewer, UUID internal) {
        GamePlayer player = session.player(viewer);
        // The decision id doubles as issuance, and require recognises collective bindings by that
        // issuance being a UUID.
        return bind(viewer, session.round(), player.role().apparentDefinition().id(), "hydra_consensus", internal, player.roleGeneration(),
                internal, false);
    }

    private UUID bind(UUID viewer, int round, String appearance, String action, UUID internal,
                      int generation, Object issuance, boolean apparent) {
        // Generation is zeroed for apparent abilities, so a role generation change keeps the same
        // slot and handle.
        Slot slot = new Slot(viewer, round, appearance, action, apparent ? 0 : generation, issuance);
        UUID handle = slots.get(slot);
        // An apparent ability takes over the handle of its single earlier slot with the same round, appearance and action.
        if (handle == null && apparent) {
            List<Map.Entry<Slot, UUID>> previous = slots.entrySet().stream()
                    .filter(entry -> entry.getKey().viewer().equals(viewer)
                            && entry.getKey().round() == round
                            && entry.getKey().appearance().equals(appearance)
                            && entry.getKey().action().equals(action))
                    .toList();
            // Reuse happens only with exactly one candidate; with none or several, a fresh random
            // handle is made.
            if (previous.size() == 1) {
                handle = previous.getFirst().getValue();
                slots.remove(previous.getFirst().getKey());
            }
        }
        if (handle == null) handle = UUID.randomUUID();
        slots.put(slot, handle);
        Binding binding = new Binding(viewer, internal, generation, round, issuance, apparent);
        // An apparent binding is replaced so it carries the latest internal id and generation;
        // other bindings keep the first one stored for the handle.
        if (apparent) {
            bindings.put(handle, binding);
        } else {
            bindings.putIfAbsent(handle, binding);
        }
        return handle;
    }

    /**
     * Checks run from cheapest to most specific; for example, a request for round 3 while the
     * session is in round 4 fails as STALE_ACTION_WINDOW before any lookup.
     */
    public UUID require(GameSession session, UUID viewer, int round, UUID handle) {
        if (!matchId.equals(session.matchId().value())) throw new GameRuleException("STALE_MATCH");
        if (round != session.round()) throw new GameRuleException("STALE_ACTION_WINDOW");
        Binding binding = bindings.get(handle);
        if (binding == null || !binding.viewer().equals(viewer)
                || binding.round() != round
                || binding.generation() != session.player(viewer).roleGeneration()) {
            throw new GameRuleException("ABILITY_NOT_OWNED");
        }
        boolean owned = session.player(viewer).abilities().stream().anyMatch(ability ->
                ability.instanceId().equals(binding.internal())
                        && (binding.apparent() ? ability.nature() == AbilityNature.APPARENT : ability == binding.issuance()));
        // Falls back to the viewer's collective decisions only for bindings made by
        // bindCollective.
        if (!owned && binding.issuance() instanceof UUID) owned = session.collectiveNightActions().viewsFor(viewer).stream()
                .anyMatch(decision -> decision.instanceId().equals(binding.internal()));
        if (!owned) throw new GameRuleException("ABILITY_NOT_OWNED");
        return binding.internal();
    }

    public UUID prompt(UUID internal) {
        // The same internal id keeps returning the same handle until refresh prunes it.
        UUID handle = promptHandles.computeIfAbsent(internal, ignored -> UUID.randomUUID());
        prompts.put(handle, internal);
        return handle;
    }

    public UUID requirePrompt(GameSession session, UUID viewer, UUID handle) {
        if (!matchId.equals(session.matchId().value())) throw new GameRuleException("STALE_MATCH");
        UUID internal = prompts.get(handle);
        // The handle must be known and its id must be either a pending choice owned by the viewer
        // or a pending prompt addressed to them.
        if (internal == null
                || (session.choices().pending().stream().noneMatch(value -> value.id().equals(internal) && value.owner().equals(viewer))
                && session.prompts().pending().stream().noneMatch(value -> value.promptId().equals(internal) && value.player().equals(viewer)))) {
            throw new GameRuleException("PROMPT_NOT_OWNED");
        }
        return internal;
    }
}

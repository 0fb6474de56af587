/*
 * Writes the role-state effects gathered in a batch of ability resolutions into the shared
 * GameSession: match memory, role and ability memory, role transforms, revivals and team changes.
 * Each method walks the results in list order and calls applied() on a result's effects whenever
 * it counts an effect as having taken hold. Transforms, revivals and team changes count only when
 * session state visibly changes. Methods that produce game events append them to the caller's
 * list, or pass that list on, rather than returning them. The class holds no state beyond the
 * session.
 */
package net.dornerex.veiled.game.mechanics.action.resolution;

import java.util.List;

import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.life.RevivalRecord;
import net.dornerex.veiled.game.history.role.SuccessionRecord;
import net.dornerex.veiled.game.knowledge.memory.MemoryKey;
import net.dornerex.veiled.game.knowledge.memory.RuntimeMemory;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.action.effect.life.ReviveEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.AbilityMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.MatchMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryEffectPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemoryRemoveEffect;
import net.dornerex.veiled.game.mechanics.action.effect.memory.RoleMemorySetEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.PairedRoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.RoleTransformEffect;
import net.dornerex.veiled.game.mechanics.action.effect.role.TeamChangeEffect;
import net.dornerex.veiled.game.mechanics.event.GameEvent;
import net.dornerex.veiled.game.session.contract.MatchNotice;
import net.dornerex.veiled.game.session.state.GameSession;

/** Applies role, memory, revival, and team-state effects during one resolution totality. */
final class RoleStateEffectApplier {
    private final GameSession session;

    RoleStateEffectApplier(GameSession session) {
        this.session = session;
    }

    /**
     * Only successful results contribute. Each match memory effect writes straight into
     * session-wide memory and is always counted as applied.
     */
    void applyMatchMemory(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            if (!result.successful()) continue;
            for (MatchMemoryEffect<?> effect : result.effects().matchMemoryEffects()) {
                effect.apply(session.memory());
                result.effects().applied();
            }
        }
    }

    /**
     * Results are not filtered by success here. Generic role and ability memory effects always
     * apply. The policy-bearing sets and removals are skipped under forced unreliable information
     * unless their policy is ALWAYS.
     */
    void applyRoleMemory(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            // Read once per result; it gates only the two policy-bearing loops below.
            boolean unreliableInformation = result.effects().unreliableInformationForced();
            for (RoleMemoryEffect effect : result.effects().roleMemoryEffects()) {
                // Counted before the write, so every generic role memory effect registers as
                // applied.
                result.effects().applied();
                switch (effect) {
                    case RoleMemoryEffect.Set<?> set -> applyRoleMemorySet(set);
                    case RoleMemoryEffect.Remove remove ->
                            session.player(remove.target()).role().memory().remove(remove.key());
                }
            }
            for (RoleMemorySetEffect effect : result.effects().roleMemorySets()) {
                // For example, with forced unreliability a set whose policy is not ALWAYS is
                // dropped and not counted, while an ALWAYS set still writes and counts.
                if (unreliableInformation
                        && effect.policy() != RoleMemoryEffectPolicy.ALWAYS) continue;
                setMemory(
                        session.player(effect.target()).role().memory(),
                        effect);
                result.effects().applied();
            }
            // Removals pass through the same policy gate as the sets above.
            for (RoleMemoryRemoveEffect effect : result.effects().roleMemoryRemovals()) {
                if (unreliableInformation
                        && effect.policy() != RoleMemoryEffectPolicy.ALWAYS) continue;
                session.player(effect.target())
                        .role()
                        .memory()
                        .remove(effect.key());
                result.effects().applied();
            }
            for (AbilityMemoryEffect effect : result.effects().abilityMemoryEffects()) {
                result.effects().applied();
                // The ability is found through the owning player together with the instance id
                // carried by the effect.
                AbilityInstance ability =
                        session.findAbility(
                                session.player(effect.owner()), effect.abilityInstanceId());
                switch (effect) {
                    case AbilityMemoryEffect.Set<?> set -> setAbilityMemory(ability.memory(), set);
                    case AbilityMemoryEffect.Remove remove -> ability.memory().remove(remove.key());
                }
            }
        }
    }

    /**
     * Casts the wildcard Set to a fixed T so that key and value share one type parameter for
     * RuntimeMemory.set.
     */
    private static <T> void setAbilityMemory(RuntimeMemory memory, AbilityMemoryEffect.Set<?> effect) {
        AbilityMemoryEffect.Set<T> typed = (AbilityMemoryEffect.Set<T>) effect;
        memory.set(typed.key(), typed.value());
    }

    /**
     * The type parameter T ties the effect's key and value together, capturing the caller's
     * wildcard.
     */
    private <T> void applyRoleMemorySet(RoleMemoryEffect.Set<T> effect) {
        session.player(effect.target())
                .role()
                .memory()
                .set(effect.key(), effect.value());
    }

    /**
     * key.type().cast narrows the untyped value to the key's type before it is stored.
     */
    @SuppressWarnings("unchecked")
    private static <T> void setMemory(RuntimeMemory memory, RoleMemorySetEffect effect) {
        MemoryKey<T> key = (MemoryKey<T>) effect.key();
        memory.set(key, key.type().cast(effect.value()));
    }

    /**
     * Single transforms always count as applied. Each adds the event returned by
     * transformWithHistory, with succession credited to the ability's definition id and instance
     * id. Paired transforms write their events into the list themselves.
     */
    void applyTransforms(List<AbilityResolution> results, List<GameEvent> events) {
        for (AbilityResolution result : results) {
            for (RoleTransformEffect transform : result.effects().transformations()) {
                result.effects().applied();
                events.add(
                        session.roles()
                                .transformWithHistory(
                                        transform,
                                        new SuccessionRecord.Ability(
                                                result.ability().definition().id()),
                                        result.ability().instanceId()));
            }
            for (PairedRoleTransformEffect pair : result.effects().pairedTransforms()) {
                // Generations are captured before the paired transform so that a change to either
                // player can be detected. For example, 2 and 5 before and 3 and 5 after counts as
                // applied, while 2 and 5 after does not.
                int firstGeneration = session.player(pair.first()).roleGeneration();
                int secondGeneration = session.player(pair.second()).roleGeneration();
                session.selectedRoles().transform(pair, events);
                if (firstGeneration != session.player(pair.first()).roleGeneration()
                        || secondGeneration != session.player(pair.second()).roleGeneration()) {
                    result.effects().applied();
                }
            }
        }
    }

    /**
     * A revive that returns an empty Optional is ignored entirely: it produces no event, ledger
     * fact, notice or applied count.
     */
    void applyRevivals(List<AbilityResolution> results, List<GameEvent> events) {
        for (AbilityResolution result : results) {
            for (ReviveEffect revive : result.effects().revivals()) {
                session.life()
                        .revive(revive.target())
                        .ifPresent(
                                event -> {
                                    result.effects().applied();
                                    events.add(event);
                                    // Records a causal revival fact carrying the round, tick,
                                    // revive source, ability instance and definition ids, and the
                                    // revived player.
                                    session.ledger()
                                            .causalFact(
                                                    session.factContext(),
                                                    new RevivalRecord(
                                                            session.round(),
                                                            session.currentTick(),
                                                            revive.source(),
                                                            result.ability().instanceId(),
                                                            result.ability().definition().id(),
                                                            revive.target()));
                                    // Tells the revived player about the revival through a
                                    // life-event notice.
                                    session.presentation()
                                            .notice(
                                                    revive.target(),
                                                    new MatchNotice(
                                                            MatchNotice.Kind.LIFE_EVENT,
                                                            "splash.veiled.ability_feedback.title",
                                                            "feedback.veiled.revived",
                                                            "",
                                                            "life"));
                                });
            }
        }
    }

    /**
     * A change counts only when the target's effective team after changeTeam differs from the team
     * read beforehand. A change to the team already held is not counted.
     */
    void applyTeamChanges(List<AbilityResolution> results) {
        for (AbilityResolution result : results) {
            for (TeamChangeEffect change : result.effects().teamChanges()) {
                Team previous = session.player(change.target()).effectiveTeam();
                session.selectedRoles().changeTeam(change);
                if (previous != session.player(change.target()).effectiveTeam())
                    result.effects().applied();
            }
        }
    }
}

/*
 * Immutable lethal attempt from a source to a target, kept as a history fact. The shorter
 * constructors chain down to the canonical one and leave the source role and execution id null.
 * withSourceRole and withExecutionId add those afterward, and targeting changes only the target.
 * kind() and the LethalKind constructor translate between the two kind enums.
 */
package net.dornerex.veiled.game.mechanics.action.effect.life;

import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.history.HistoryFact;
import net.dornerex.veiled.game.history.action.ActionExecutionId;
import net.dornerex.veiled.game.mechanics.death.model.AttackKind;

/**
 * A lethal caused by a player action.
 */
public record LethalAttempt(UUID source, UUID target, String abilityId, AttackKind attackKind,
        LethalPolicy policy,
        LethalAttempt.SourceRole sourceRole,
        ActionExecutionId executionId) implements HistoryFact {

    public LethalAttempt(UUID source, UUID target, String abilityId, AttackKind attackKind,
            LethalPolicy policy) {
        this(source, target, abilityId, attackKind, policy, null);
    }

    public LethalAttempt(UUID source, UUID target, String abilityId, AttackKind attackKind,
            LethalPolicy policy, SourceRole role) {
        this(source, target, abilityId, attackKind, policy, role, null);
    }

    /** Ordinary ability kill with the normal lethal policy. */
    public LethalAttempt(UUID source, UUID target, String abilityId) {
        this(source, target, abilityId, AttackKind.ABILITY_KILL, LethalPolicy.NORMAL);
    }

    /** Maps the lethal kind to an attack kind, with the normal lethal policy. */
    public LethalAttempt(UUID source, UUID target, String abilityId, LethalKind kind) {
        // Only BAD_TEAM_NIGHT_KILL becomes DEMON_NIGHT_KILL; ABILITY, and also a null kind, fall
        // to ABILITY_KILL.
        this(source, target, abilityId, kind == LethalKind.BAD_TEAM_NIGHT_KILL
                ? AttackKind.DEMON_NIGHT_KILL : AttackKind.ABILITY_KILL, LethalPolicy.NORMAL);
    }

    public LethalAttempt withSourceRole(SourceRole role) {
        return new LethalAttempt(source, target, abilityId, attackKind, policy, role, executionId);
    }

    /**
     * Copies the source, role and execution id unchanged, so the redirected attempt stays tied to
     * the same action.
     */
    public LethalAttempt targeting(UUID newTarget) {
        return new LethalAttempt(source, newTarget, abilityId, attackKind, policy, sourceRole,
                executionId);
    }

    public LethalAttempt withExecutionId(ActionExecutionId id) {
        return new LethalAttempt(source, target, abilityId, attackKind, policy, sourceRole, id);
    }

    /** Projects the attack kind onto the binary lethal kind. */
    public LethalKind kind() {
        // Every attack kind except DEMON_NIGHT_KILL reports ABILITY, so the projection loses
        // detail when other attack kinds are used.
        return attackKind == AttackKind.DEMON_NIGHT_KILL ? LethalKind.BAD_TEAM_NIGHT_KILL
                : LethalKind.ABILITY;
    }

    /**
     * Snapshot of the role that caused the attempt.
     */
    public record SourceRole(String roleId, Team team, RoleArchetype archetype) {
    }

}

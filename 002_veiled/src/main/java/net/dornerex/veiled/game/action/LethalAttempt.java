/*
 * Describes one lethal attack: its source, target, ability id, attack kind, protection policy and,
 * optionally, the role of the source. The shorter constructors default the policy to NORMAL, the
 * kind to ABILITY_KILL and the source role to null. withSourceRole and targeting return changed
 * copies, and kind() gives a coarse LethalKind view of the attack kind.
 */
package net.dornerex.veiled.game.action;

import java.util.UUID;

import net.dornerex.veiled.game.death.AttackKind;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.game.role.Team;

public record LethalAttempt(UUID source, UUID target, String abilityId, AttackKind attackKind,
                            LethalPolicy policy, SourceRole sourceRole) {
    public LethalAttempt(UUID source, UUID target, String abilityId, AttackKind attackKind, LethalPolicy policy) {
        this(source, target, abilityId, attackKind, policy, null);
    }

    public LethalAttempt(UUID source, UUID target, String abilityId) {
        this(source, target, abilityId, AttackKind.ABILITY_KILL, LethalPolicy.NORMAL);
    }

    /**
     * Maps BAD_TEAM_NIGHT_KILL to DEMON_NIGHT_KILL and the other kind to ABILITY_KILL; kind() maps
     * back, so both LethalKind values survive the round trip.
     */
    public LethalAttempt(UUID source, UUID target, String abilityId, LethalKind kind) {
        this(source, target, abilityId, kind == LethalKind.BAD_TEAM_NIGHT_KILL
                ? AttackKind.DEMON_NIGHT_KILL : AttackKind.ABILITY_KILL, LethalPolicy.NORMAL);
    }

    public LethalAttempt withSourceRole(SourceRole role) {
        return new LethalAttempt(source, target, abilityId, attackKind, policy, role);
    }

    public LethalAttempt targeting(UUID newTarget) {
        return new LethalAttempt(source, newTarget, abilityId, attackKind, policy, sourceRole);
    }

    /**
     * Any attack kind other than DEMON_NIGHT_KILL reads as ABILITY.
     */
    public LethalKind kind() {
        return attackKind == AttackKind.DEMON_NIGHT_KILL
                ? LethalKind.BAD_TEAM_NIGHT_KILL
                : LethalKind.ABILITY;
    }

    public record SourceRole(String roleId, Team team, RoleArchetype archetype) {
    }
}

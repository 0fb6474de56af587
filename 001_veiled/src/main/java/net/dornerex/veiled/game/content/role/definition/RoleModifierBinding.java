/*
 * Pairs a mechanic object with the policies that decide when it applies to its owning player. The
 * active method combines the player's life status with the session's dud flag, and both factories
 * set the dud policy to affected.
 */
package net.dornerex.veiled.game.content.role.definition;

import net.dornerex.veiled.game.mechanics.status.StatusFlag;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/** Declarative mechanics owned by one role binding. */
public record RoleModifierBinding<T>(
        T modifier,
        RoleModifierLifePolicy lifePolicy,
        RoleEffectDudPolicy dudPolicy,
        String id) {

    public RoleModifierBinding {
        if (id == null || id.isBlank()) throw new IllegalArgumentException("Role modifier ID is required");
    }

    /**
     * Example: with ALIVE_OR_DEAD and AFFECTED_BY_DUD, a dead player whose DUD_ABILITIES flag is
     * unset is active, while setting that flag turns the binding off unless dudPolicy is
     * UNAFFECTED.
     */
    public boolean active(GameSession session, GamePlayer player) {
        return (player.alive() || lifePolicy == RoleModifierLifePolicy.ALIVE_OR_DEAD)
                && (dudPolicy == RoleEffectDudPolicy.UNAFFECTED
                || !session.statuses().hasFlag(player, StatusFlag.DUD_ABILITIES));
    }

    public static <T> RoleModifierBinding<T> aliveOnly(String id, T modifier) {
        return new RoleModifierBinding<>(
                modifier,
                RoleModifierLifePolicy.ALIVE_ONLY,
                RoleEffectDudPolicy.AFFECTED_BY_DUD,
                id);
    }

    public static <T> RoleModifierBinding<T> persistsAfterDeath(String id, T modifier) {
        return new RoleModifierBinding<>(
                modifier,
                RoleModifierLifePolicy.ALIVE_OR_DEAD,
                RoleEffectDudPolicy.AFFECTED_BY_DUD,
                id);
    }
}

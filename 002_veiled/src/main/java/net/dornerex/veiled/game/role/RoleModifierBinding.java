/*
 * Pairs a modifier with a life policy, a dud policy and a required ID, and decides from the
 * owner's life and status flags whether the modifier applies right now.
 */
package net.dornerex.veiled.game.role;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.game.player.GamePlayer;
import net.dornerex.veiled.game.status.StatusFlag;

/**
 * Attaches a role-owned modifier to one player's current role state.
 */
public record RoleModifierBinding<T>(
        T modifier,
        RoleModifierLifePolicy lifePolicy,
        RoleEffectDudPolicy dudPolicy,
        String id
) {
    public RoleModifierBinding {
        // A null or blank ID is rejected, so every binding carries a usable ID.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Role modifier ID is required");
        }
    }

    /**
     * A binding is active only if both the life check and the dud check pass. An ALIVE_ONLY
     * binding on a dead owner is inactive. An ALIVE_OR_DEAD binding with UNAFFECTED is active even
     * when the owner is dead and has DUD_ABILITIES.
     */
    public boolean active(GameSession session, GamePlayer owner) {
        boolean lifeActive = owner.alive()
                || lifePolicy == RoleModifierLifePolicy.ALIVE_OR_DEAD;
        return lifeActive && (dudPolicy == RoleEffectDudPolicy.UNAFFECTED
                || !session.statuses().hasFlag(owner, StatusFlag.DUD_ABILITIES));
    }

    /**
     * Both factories return bindings that DUD_ABILITIES switches off; they differ only in the life
     * policy.
     */
    public static <T> RoleModifierBinding<T> aliveOnly(String id, T modifier) {
        return new RoleModifierBinding<>(
                modifier,
                RoleModifierLifePolicy.ALIVE_ONLY,
                RoleEffectDudPolicy.AFFECTED_BY_DUD,
                id
        );
    }

    /**
     * Keeps the modifier active after the owner dies, as long as the owner does not have
     * DUD_ABILITIES.
     */
    public static <T> RoleModifierBinding<T> persistsAfterDeath(String id, T modifier) {
        return new RoleModifierBinding<>(
                modifier,
                RoleModifierLifePolicy.ALIVE_OR_DEAD,
                RoleEffectDudPolicy.AFFECTED_BY_DUD,
                id
        );
    }
}

/*
 * Read-only view handed to role predicates: the session, the player who owns the rule, and the
 * role definition the rule came from.
 */
package net.dornerex.veiled.game.mechanics.win.rules;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

public record WinRuleContext(GameSession session, GamePlayer owner, RoleDefinition role) {
    /**
     * Counts every living player, whatever their team.
     */
    public long livingPlayers() {
        return session.players().stream()
                .filter(GamePlayer::alive)
                .count();
    }

    /**
     * Matches each living player's definition() archetype, which may differ from the role
     * definition held in this context.
     */
    public long livingArchetype(final RoleArchetype archetype) {
        return session.players().stream()
                .filter(GamePlayer::alive)
                .filter(player -> player.role().definition().archetype() == archetype)
                .count();
    }

    public boolean hasLivingArchetype(final RoleArchetype archetype) {
        return livingArchetype(archetype) > 0;
    }
}

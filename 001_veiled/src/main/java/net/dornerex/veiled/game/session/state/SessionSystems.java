/*
 * Stateless static helpers. One resets ability uses whose reset policy matches the given one; the
 * other starts the morning item cycle with a per-player income bonus flag.
 */
package net.dornerex.veiled.game.session.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.items.item.MatchItemSystems;
import net.dornerex.veiled.game.items.item.model.MorningItemResult;
import net.dornerex.veiled.game.mechanics.ability.definition.AbilityInstance;
import net.dornerex.veiled.game.mechanics.ability.policy.UseResetPolicy;
import net.dornerex.veiled.game.participant.player.GamePlayer;

final class SessionSystems {
    private SessionSystems() {}

    static void resetAbilityUses(List<GamePlayer> players, UseResetPolicy policy) {
        for (GamePlayer player : players) {
            // Dead players keep their used counts; only a living player's abilities with exactly
            // the given policy are reset.
            if (!player.alive()) continue;
            for (AbilityInstance ability : player.abilities()) {
                if (ability.definition().resetPolicy() == policy) ability.resetUses();
            }
        }
    }

    static MorningItemResult beginMorningItems(GameSession session, MatchItemSystems items, int day) {
        // Every player gets an entry, true only when their starting archetype is BURDENER or
        // INSTIGATOR; their apparent role does not count.
        Map<UUID, Boolean> incomeBonuses = new HashMap<>();
        for (GamePlayer player : session.players()) {
            RoleArchetype archetype = player.role().startingDefinition().archetype();
            incomeBonuses.put(player.id(), archetype == RoleArchetype.BURDENER
                    || archetype == RoleArchetype.INSTIGATOR);
        }
        // The day and the session's current tick are passed along with the bonus map.
        return items.beginMorning(day, session.currentTick(), incomeBonuses);
    }
}

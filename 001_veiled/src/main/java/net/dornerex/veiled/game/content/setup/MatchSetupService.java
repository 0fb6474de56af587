/*
 * Runs one-time match initialization against the session. If a snake charmer is possible, it first
 * validates every instigator role, then sets up Hitman state and gives shuffled players seats
 * spread across the map. Next it gives each player its rostered role with fresh ability instances,
 * then runs every role's setup hook. Instigator ability permissions and lunatic observations are
 * set up last, after every role and hook is in place.
 */
package net.dornerex.veiled.game.content.setup;

import java.util.ArrayList;

import net.dornerex.veiled.game.content.core.roles.setup.HitmanRoleSetup;
import net.dornerex.veiled.game.content.core.roles.state.GrantedInstigatorAbilities;
import net.dornerex.veiled.game.content.role.apparent.ApparentRoleProfiles;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.content.role.roster.model.RoleRoster;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.random.RandomDomain;
import net.dornerex.veiled.game.session.state.GameSession;

public final class MatchSetupService {
    private final GameSession session;

    public MatchSetupService(GameSession session) {
        this.session = session;
    }

    public void initialize(RoleRoster roster) {
        // Instigator roles are checked before any player state changes, so an unsupported one
        // throws before seats or roles are touched. Each supported instigator then has its
        // apparent definitions built, and the return value is discarded.
        if (session.possibleRoleIds().contains("snake_charmer")) {
            for (RoleDefinition role : session.possibleRoleIds().stream().map(session.content()::role).toList()) {
                if (role.archetype() == RoleArchetype.INSTIGATOR && !ApparentRoleProfiles.supports(role.id())) {
                    throw new IllegalArgumentException("Snake Charmer does not yet support apparent " + role.id());
                }
                if (role.archetype() == RoleArchetype.INSTIGATOR) ApparentRoleProfiles.definitions(session, role.id());
            }
        }
        HitmanRoleSetup.initializeMatchState(session, roster);
        var shuffled = new ArrayList<>(session.random(RandomDomain.SETUP_INFORMATION).shuffled(session.playersBySeat()));
        int lastSeat = session.map().playerSlots().size() - 1;
        // Spread the shuffled players evenly across the map's seats.
        for (int i = 0; i < shuffled.size(); i++) {
            // Seats are scaled from the shuffled order onto the range 0..lastSeat. For example, 4
            // players with 7 slots (lastSeat 6) get seats 0, 2, 4 and 6. A lone player takes seat
            // 0, which avoids dividing by zero.
            int seat = shuffled.size() == 1 ? 0 : (int) Math.round((double) i * lastSeat / (shuffled.size() - 1));
            shuffled.get(i).setSeatIndex(seat);
        }
        for (GamePlayer player : session.players()) {
            // Each ability id of the assigned definition is resolved through session content into
            // a new instance bound to this player.
            var definition = roster.assignments().get(player.id());
            player.setRole(new RoleInstance(definition));
            for (var abilityId : definition.abilityIds()) {
                player.abilities().add(session.newAbilityInstance(player, session.content().ability(abilityId)));
            }
        }
        // Hooks run in a second pass, so each hook sees every player's role and abilities already
        // assigned.
        for (GamePlayer player : session.players()) {
            player.role().definition().setupHook().initialSetup(session, player, player.role());
            // This check runs after the groundskeeper's own hook. By then a house with a positive
            // radius must exist, so a radius of 0.0 fails the same way as no house.
            if (player.role().definition().id().equals("groundskeeper") && (session.slot(player).house() == null
                    || session.slot(player).house().radius() <= 0.0)) {
                throw new IllegalArgumentException("Groundskeeper requires an assigned house region");
            }
        }
        GrantedInstigatorAbilities.refreshPermissions(session);
        session.lunaticObservations().initialize();
    }
}

/*
 * Supplies the Mummer's setup hook, which sends both initial setup and transformation through
 * assignMummer. That reserves an absent Good role under a key built from the player id, makes it
 * both the apparent and the functional definition, and swaps the player's abilities for that
 * role's abilities. It then runs the reserved role's own setup hook in the same mode, so the
 * Mummer is set up as that role would be.
 */
package net.dornerex.veiled.game.content.core.roles.setup;

import net.dornerex.veiled.game.content.role.definition.RoleInstance;
import net.dornerex.veiled.game.content.role.setup.RoleSetupHook;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.GameSession;

/// Contains Mummer setup policy. It owns Mummer apparent-role reservations from absent Good roles and the matching ability reload.
public final class MummerRoleSetup {
    private MummerRoleSetup() {
    }

    /// Returns the Mummer setup hook that assigns an apparent Good role and reloads matching abilities.
    public static RoleSetupHook mummer() {
        return new RoleSetupHook() {
            @Override
            public void initialSetup(GameSession session, GamePlayer player, RoleInstance state) {
                assignMummer(session, player, state, false);
            }

            @Override
            public void onTransformInto(GameSession session, GamePlayer player, RoleInstance state) {
                assignMummer(session, player, state, true);
            }
        };
    }

    /**
     * The transform flag only picks which hook method of the reserved role is called at the end.
     */
    private static void assignMummer(GameSession session, GamePlayer player, RoleInstance state, boolean transform) {
        var apparent = session.absentGoodRoles().reserve("mummer:" + player.id(), state.definition());
        state.setApparentDefinition(apparent);
        state.setFunctionalDefinition(apparent);
        player.nextRoleGeneration();
        // Pending actions of the old abilities are invalidated before the list is cleared, so no
        // queued action still points at a removed instance.
        for (var ability : player.abilities()) {
            session.actions().invalidateAbility(ability.instanceId());
        }
        player.abilities().clear();
        for (var abilityId : apparent.abilityIds()) {
            player.abilities().add(session.newAbilityInstance(player, session.content().ability(abilityId)));
        }
        if (transform) {
            apparent.setupHook().onTransformInto(session, player, state);
        } else {
            apparent.setupHook().initialSetup(session, player, state);
        }
    }
}

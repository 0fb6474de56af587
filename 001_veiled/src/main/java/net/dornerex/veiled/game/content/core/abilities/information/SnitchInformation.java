/*
 * Registers a start-of-match ability that walks every seated player once. Each player whose
 * starting role archetype is INSTIGATOR is told the snitch's identity. Each ACCOMPLICE receives
 * three Good roles absent from the match, recorded with the snitch as subject under the
 * snitch_safe_claims key. Both kinds of entry go straight to the recipients as KnowledgeGrant
 * objects in the STARTING phase, not through ObservationRequest.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import java.util.List;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.definition.RoleDefinition;
import net.dornerex.veiled.game.content.role.definition.Team;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.participant.player.GamePlayer;
import net.dornerex.veiled.game.session.state.MatchPhase;

public final class SnitchInformation {
    private SnitchInformation() {
    }

    public static void registerSnitch() {
        AbilityBuilders.startInfo("snitch_safe_claims", (ability, intent, accumulator) -> {
            for (GamePlayer player : ability.session().playersBySeat()) {
                // Reads the archetype from the starting definition rather than the registration,
                // so the real starting role decides who receives what.
                RoleArchetype archetype = player.role().startingDefinition().archetype();
                if (archetype == RoleArchetype.INSTIGATOR) {
                    accumulator.knowledge(new KnowledgeGrant(player.id(), new KnowledgeEntry(
                            ObservationType.CUSTOM,
                            InformationSubject.none(),
                            InformationValue.player(intent.actorId()),
                            "snitch_identity",
                            0,
                            MatchPhase.STARTING
                    )));
                }
                if (archetype == RoleArchetype.ACCOMPLICE) {
                    // The draw runs inside the loop for each ACCOMPLICE, so two accomplices can
                    // receive different sets of absent roles.
                    List<RoleDefinition> absent = ability.session().roleKnowledge().randomAbsentRoles(
                            3,
                            role -> role.team() == Team.GOOD,
                            ability.random()
                    );
                    accumulator.knowledge(new KnowledgeGrant(player.id(), new KnowledgeEntry(
                            ObservationType.ROLE_ABSENT,
                            InformationSubject.player(intent.actorId()),
                            InformationValue.roles(absent.stream().map(RoleDefinition::id).toList()),
                            "snitch_safe_claims",
                            0,
                            MatchPhase.STARTING
                    )));
                }
            }
            // Returns true after the walk even when no INSTIGATOR or ACCOMPLICE is seated, in
            // which case nothing is granted.
            return true;
        });
    }
}

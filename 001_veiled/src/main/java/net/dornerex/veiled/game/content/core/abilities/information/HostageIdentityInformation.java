/*
 * Registers a startInfo ability in which the acting player, the hostage, is revealed to
 * instigators. It grants each player with the INSTIGATOR archetype a knowledge entry naming the
 * actor, stamped with the current phase. The DysfunctionPolicy.UNAFFECTED setting is passed with
 * the registration.
 */
package net.dornerex.veiled.game.content.core.abilities.information;

import net.dornerex.veiled.game.content.core.abilities.policy.AbilityBuilders;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.knowledge.information.delivery.KnowledgeEntry;
import net.dornerex.veiled.game.knowledge.information.delivery.ObservationType;
import net.dornerex.veiled.game.knowledge.information.value.InformationSubject;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.mechanics.ability.policy.DysfunctionPolicy;
import net.dornerex.veiled.game.mechanics.action.effect.knowledge.KnowledgeGrant;
import net.dornerex.veiled.game.participant.player.GamePlayer;

public final class HostageIdentityInformation {
    private HostageIdentityInformation() {}

    public static void registerHostage() {
        AbilityBuilders.startInfo("hostage_identity", DysfunctionPolicy.UNAFFECTED, (c, intent, out) -> {
            // Every instigator learns who the hostage is.
            for (GamePlayer other : c.session().playersBySeat()) {
                if (other.role().definition().archetype() == RoleArchetype.INSTIGATOR) {
                    // This is a direct KnowledgeGrant with no domain attached, unlike the
                    // ObservationRequest.modifiable calls used by the other information abilities.
                    out.knowledge(new KnowledgeGrant(other.id(),
                            new KnowledgeEntry(ObservationType.CUSTOM, InformationSubject.none(),
                                    InformationValue.player(intent.actorId()), "hostage_identity",
                                    0, c.session().phase())));
                }
            }
            return true;
        });
    }
}

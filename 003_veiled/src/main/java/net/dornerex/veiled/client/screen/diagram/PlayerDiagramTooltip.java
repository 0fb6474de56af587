/*
 * Assembles the hover tooltip for one player as seen by a participant. model gathers action lines:
 * the viewer's own abilities aimed at the player, a note when match history is not current, public
 * actions that have a sentence, lunatic instigator beliefs, and plague and hostess status. It then
 * builds knowledge sections from the viewer's knowledge entries that mention the player, plus one
 * section for observed lunatic choices, and adds a bad-team label. lines renders all of this
 * through PlayerTooltipModel.flatten.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.history.ClientMatchHistory;
import net.dornerex.veiled.client.presentation.ClientText;
import net.dornerex.veiled.client.screen.book.reference.KnowledgeTextFormatter;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireEntry;
import net.dornerex.veiled.game.knowledge.information.grimoire.GrimoireMark;
import net.dornerex.veiled.game.knowledge.information.value.InformationValue;
import net.dornerex.veiled.game.knowledge.information.value.InformationValueType;
import net.dornerex.veiled.game.knowledge.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.dornerex.veiled.network.view.gameplay.participant.BadTeamMemberView;
import net.dornerex.veiled.network.view.gameplay.participant.KnowledgeView;
import net.dornerex.veiled.network.view.gameplay.participant.LunaticDecisionView;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicActionView;
import net.minecraft.network.chat.Component;

final class PlayerDiagramTooltip {
    private PlayerDiagramTooltip() {
    }

    static List<Component> lines(PlayerGameView view, DiagramPlayer player) {
        return model(view, player).flatten();
    }

    static PlayerTooltipModel model(PlayerGameView view, DiagramPlayer player) {
        // The list is a mutable copy because the later steps append status and public-action lines
        // to it.
        List<Component> ownActions = new ArrayList<>(player.ownActions().stream()
                .map(action -> Component.translatable("tooltip.veiled.your_action", Component.translatable(action.name())))
                .toList());
        ClientMatchHistory.Status history = ClientMatchHistory.status(view.matchId());
        // Any status other than CURRENT adds exactly one note: loading while LOADING, and
        // unavailable otherwise.
        if (history != ClientMatchHistory.Status.CURRENT) {
            ownActions.add(Component.translatable(history == ClientMatchHistory.Status.LOADING
                    ? "tooltip.veiled.history.loading"
                    : "tooltip.veiled.history.unavailable"));
        }
        for (PublicActionView action : view.publicActions()) {
            if (!action.target().players().contains(player.player().id())) {
                continue;
            }
            String key = ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey();
            // A presentation with a blank sentence key has no public wording, so its action adds
            // no line.
            if (!key.isBlank()) {
                ownActions.add(Component.translatable(
                        key,
                        KnowledgeTextFormatter.player(view, player.player().id())
                ));
            }
        }
        // Each instigator belief adds one line naming the first player in the belief's subject.
        for (KnowledgeView belief : LunaticDiagramProjection.instigatorBeliefsForTarget(
                view,
                player.player().id()
        )) {
            ownActions.add(Component.translatable(
                    "tooltip.veiled.lunatic_instigator",
                    KnowledgeTextFormatter.player(view, belief.subject().players().getFirst())
            ));
        }
        if (view.roleState().plaguePlayers().contains(player.player().id())) {
            ownActions.add(Component.translatable("status.veiled.plague_infected"));
        }
        if (view.roleState().hostessNeighbours().contains(player.player().id())) {
            ownActions.add(Component.translatable("ability.veiled.hostess_protection.name"));
        }

        List<PlayerTooltipSection> knowledge = new ArrayList<>();
        for (KnowledgeView entry : view.knowledge()) {
            if (!referencesPlayer(entry, player.player().id())) {
                continue;
            }
            // A grimoire entry contributes only the detail for this player, as role and marks;
            // every other type is formatted whole into one line. When nothing is found, the entry
            // adds no section.
            List<Component> entryLines = entry.value().type() == InformationValueType.GRIMOIRE
                    ? entry.value().grimoire().stream()
                    .filter(detail -> detail.player().equals(player.player().id()))
                    .findFirst()
                    .map(PlayerDiagramTooltip::grimoireLines)
                    .orElse(List.of())
                    : List.of(KnowledgeTextFormatter.format(view, entry));
            if (!entryLines.isEmpty()) {
                knowledge.add(new PlayerTooltipSection(
                        KnowledgeTextFormatter.timing(entry),
                        entryLines
                ));
            }
        }
        // Lunatic choices observed against this player.
        List<LunaticDecisionView> observed = LunaticDiagramProjection.choicesForTarget(
                view,
                player.player().id()
        );
        // All observed choices share a single section, one line per choice, each marked as locked
        // or only selected.
        if (!observed.isEmpty()) {
            knowledge.add(new PlayerTooltipSection(
                    Component.translatable("tooltip.veiled.lunatic_choices"),
                    observed.stream()
                            .<Component>map(choice -> Component.translatable(
                                    "tooltip.veiled.lunatic_choice",
                                    KnowledgeTextFormatter.player(view, choice.sourcePlayer()),
                                    Component.translatable(choice.actionNameKey()),
                                    KnowledgeTextFormatter.player(view, player.player().id()),
                                    Component.translatable(choice.locked()
                                            ? "tooltip.veiled.lunatic_choice.locked"
                                            : "tooltip.veiled.lunatic_choice.selected")
                            ))
                            .toList()
            ));
        }

        // The name is a literal rather than a translation key; the life state switches between the
        // alive and dead keys.
        return new PlayerTooltipModel(
                Component.literal(player.player().name()),
                Component.translatable(player.player().alive() ? "status.veiled.alive" : "status.veiled.dead"),
                badTeamRelationship(view, player.player().id()),
                ownActions,
                knowledge
        );
    }

    /**
     * Returns no label for the viewer themselves. A known lunatic is labelled before team
     * membership is checked. Only INSTIGATOR and ACCOMPLICE members get a label; other archetypes,
     * and players who are not listed members, return null, which flatten skips.
     */
    private static Component badTeamRelationship(PlayerGameView view, UUID playerId) {
        if (playerId.equals(view.selfId())) {
            return null;
        }
        if (view.roleState().knownLunaticPlayers().contains(playerId)) {
            return Component.translatable("tooltip.veiled.known_lunatic");
        }
        RoleArchetype archetype = view.badTeamMembers().stream()
                .filter(member -> member.playerId().equals(playerId))
                .map(BadTeamMemberView::archetype)
                .findFirst()
                .orElse(null);
        if (archetype == null) {
            return null;
        }
        return switch (archetype) {
            case INSTIGATOR -> Component.translatable("tooltip.veiled.bad_team.instigator");
            case ACCOMPLICE -> Component.translatable("tooltip.veiled.bad_team.accomplice");
            case VILLAGER, BURDENER, NEUTRAL -> null;
        };
    }

    /**
     * The role line prefers the name from the book reference state and falls back to ClientText.
     * Each mark then adds one line; BADGE details have underscores turned into spaces, so "a_b"
     * becomes "a b".
     */
    static List<Component> grimoireLines(GrimoireEntry entry) {
        List<Component> lines = new ArrayList<>();
        lines.add(ClientBookReferenceState.role(entry.roleId())
                .<Component>map(role -> Component.translatable(role.name()))
                .orElseGet(() -> ClientText.role(entry.roleId())));
        for (GrimoireMark mark : entry.marks()) {
            lines.add(switch (mark.type()) {
                case STATUS -> Component.translatable("status.veiled." + mark.detailId());
                case PROTECTED -> Component.translatable("knowledge.veiled.grimoire.protected");
                case MURDER_TARGET -> Component.translatable("knowledge.veiled.grimoire.murder_target");
                case BADGE -> Component.literal(mark.detailId().replace('_', ' '));
            });
        }
        return List.copyOf(lines);
    }

    /**
     * Checks the entry's subject players first and then the value according to its type. A
     * candidate role counts only when a registration matched, and value types not listed never
     * count.
     */
    private static boolean referencesPlayer(KnowledgeView entry, UUID playerId) {
        if (entry.subject().players().contains(playerId)) {
            return true;
        }
        InformationValue value = entry.value();
        return switch (value.type()) {
            case PLAYER -> playerId.equals(value.player());
            case PLAYERS -> value.players().contains(playerId);
            case PLAYER_ROLE_PAIRS -> value.playerRoles().stream()
                    .anyMatch(pair -> pair.player().equals(playerId));
            case CANDIDATE_ROLE -> !value.candidateRole().noMatchingRegistration()
                    && value.candidateRole().players().contains(playerId);
            case GRIMOIRE -> value.grimoire().stream().anyMatch(mark -> mark.player().equals(playerId));
            default -> false;
        };
    }
}

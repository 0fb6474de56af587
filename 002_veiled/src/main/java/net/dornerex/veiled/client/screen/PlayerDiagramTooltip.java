/*
 * Builds the hover tooltip for one player in the diagram from the client's game view. model
 * gathers the player's own actions and the public actions that target them, then adds one section
 * for each knowledge item that mentions the player, and lines flattens that model into display
 * lines. Grimoire knowledge is narrowed to the hovered player's own entry, while any other
 * knowledge becomes a single formatted line. A bad-team line appears only for another player whom
 * the view lists as a bad-team member with the instigator or accomplice archetype.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.client.ClientBookReferenceState;
import net.dornerex.veiled.game.information.GrimoireMark;
import net.dornerex.veiled.game.information.InformationValue;
import net.dornerex.veiled.game.information.InformationValueType;
import net.dornerex.veiled.game.presentation.ActionPresentationRegistry;
import net.dornerex.veiled.game.role.RoleArchetype;
import net.dornerex.veiled.network.view.KnowledgeView;
import net.dornerex.veiled.network.view.PlayerGameView;
import net.dornerex.veiled.network.view.PublicActionView;
import net.minecraft.network.chat.Component;

final class PlayerDiagramTooltip {
    private PlayerDiagramTooltip() {
    }

    static List<Component> lines(PlayerGameView view, DiagramPlayer player) {
        return model(view, player).flatten();
    }

    static PlayerTooltipModel model(PlayerGameView view, DiagramPlayer player) {
        // The list is copied into an ArrayList because sentences from public actions are appended
        // to it below.
        List<Component> ownActions = new ArrayList<>(player.ownActions().stream().map(action -> Component
                .translatable("tooltip.veiled.your_action", Component.translatable(action.name()))).toList());
        // Each public action whose target set contains this player adds a sentence that names the
        // player; a presentation with a blank public sentence key adds nothing.
        for (PublicActionView action : view.publicActions())
            if (action.target().players().contains(player.player().id())) {
                String key = ActionPresentationRegistry.byId(action.presentationId()).publicSentenceKey();
                if (!key.isBlank())
                    ownActions.add(Component.translatable(key, KnowledgeTextFormatter.player(view, player.player().id())));
            }
        List<PlayerTooltipSection> sections = new ArrayList<>();
        // Sections keep the order of view.knowledge(), and items that never mention the player are
        // skipped.
        for (KnowledgeView item : view.knowledge()) {
            if (!referencesPlayer(item, player.player().id()))
                continue;
            List<Component> lines = item.value().type() == InformationValueType.GRIMOIRE
                    ? grimoireLines(view, item, player.player().id())
                    : List.of(KnowledgeTextFormatter.format(view, item));
            // A grimoire without an entry for this player yields no lines, and the whole section
            // is dropped so no heading is shown on its own.
            if (!lines.isEmpty())
                sections.add(new PlayerTooltipSection(KnowledgeTextFormatter.timing(item), lines));
        }
        // The relationship may be null; flatten leaves that line out.
        return new PlayerTooltipModel(Component.literal(player.player().name()), Component
                .translatable(player.player().alive() ? "status.veiled.alive" : "status.veiled.dead"),
                badTeamRelationship(view, player.player().id()), ownActions, sections);
    }

    private static Component badTeamRelationship(PlayerGameView view, UUID playerId) {
        // The viewer's own tile never shows a bad-team relationship.
        if (playerId.equals(view.selfId())) return null;
        RoleArchetype archetype = view.badTeamMembers().stream().filter(member -> member.playerId().equals(playerId))
                .map(member -> member.archetype()).findFirst().orElse(null);
        if (archetype == null) return null;
        return switch (archetype) {
            case INSTIGATOR -> Component.translatable("tooltip.veiled.bad_team.instigator");
            case ACCOMPLICE -> Component.translatable("tooltip.veiled.bad_team.accomplice");
            // These archetypes show no relationship line, just like players who are not listed as
            // bad-team members.
            case VILLAGER, BURDENER -> null;
        };
    }

    /**
     * Takes the first grimoire entry for the player and lists its role name followed by one line
     * per mark; a STATUS mark builds its key from the detail id, so detail id d becomes
     * status.veiled.d.
     */
    private static List<Component> grimoireLines(PlayerGameView view, KnowledgeView item, UUID playerId) {
        return item.value().grimoire().stream()
                .filter(entry -> entry.player().equals(playerId))
                .findFirst()
                .map(entry -> {
                    List<Component> lines = new ArrayList<>();
                    lines.add(roleName(view, entry.roleId()));
                    for (GrimoireMark mark : entry.marks()) {
                        lines.add(switch (mark.type()) {
                            case STATUS -> Component.translatable("status.veiled." + mark.detailId());
                            case PROTECTED -> Component.translatable("knowledge.veiled.grimoire.protected");
                            case MURDER_TARGET -> Component.translatable("knowledge.veiled.grimoire.murder_target");
                        });
                    }
                    return List.copyOf(lines);
                }).orElseGet(List::of);
    }

    /**
     * Uses the name from the client's book reference when it knows the role, and otherwise falls
     * back to the key role.veiled.<id>.name.
     */
    private static Component roleName(PlayerGameView view, String roleId) {
        return ClientBookReferenceState.role(roleId)
                .map(role -> Component.translatable(role.name()))
                .orElseGet(() -> Component.translatable("role.veiled." + roleId + ".name"));
    }

    /**
     * Subject players are checked first; otherwise the value is checked by its type, and any type
     * not listed never references a player.
     */
    private static boolean referencesPlayer(KnowledgeView item, UUID playerId) {
        if (item.subject().players().contains(playerId)) return true;
        InformationValue value = item.value();
        return switch (value.type()) {
            case PLAYER -> playerId.equals(value.player());
            case PLAYERS -> value.players().contains(playerId);
            case PLAYER_ROLE_PAIRS -> value.playerRoles().stream().anyMatch(pair -> pair.player().equals(playerId));
            // A candidate role with no matching registration counts as no reference, even when it
            // lists the player.
            case CANDIDATE_ROLE -> !value.candidateRole().noMatchingRegistration() && value.candidateRole().players().contains(playerId);
            case GRIMOIRE -> value.grimoire().stream().anyMatch(mark -> mark.player().equals(playerId));
            default -> false;
        };
    }
}

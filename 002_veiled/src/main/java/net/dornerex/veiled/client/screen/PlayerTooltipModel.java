/*
 * Holds the parts of a player tooltip and flattens them in display order: name, life state, an
 * optional bad-team line and own actions, then each knowledge section as a blank line, its heading
 * and its lines indented by two spaces.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

record PlayerTooltipModel(Component playerName, Component lifeState, Component badTeamRelationship,
                          List<Component> ownActions, List<PlayerTooltipSection> knowledge) {
    /**
     * List.copyOf fixes both lists and rejects a null list or null elements, so the model cannot
     * change after it is built.
     */
    PlayerTooltipModel {
        ownActions = List.copyOf(ownActions);
        knowledge = List.copyOf(knowledge);
    }

    List<Component> flatten() {
        List<Component> lines = new ArrayList<>();
        lines.add(playerName);
        lines.add(lifeState);
        // A null relationship is the only optional field and is skipped instead of being added as
        // a line.
        if (badTeamRelationship != null) lines.add(badTeamRelationship);
        lines.addAll(ownActions);
        for (PlayerTooltipSection section : knowledge) {
            lines.add(Component.empty());
            lines.add(section.heading());
            for (Component line : section.lines())
                lines.add(Component.literal("  ").append(line));
        }
        return List.copyOf(lines);
    }
}

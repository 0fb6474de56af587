/*
 * Holds the tooltip content in display order. flatten renders it as the name, the life state, an
 * optional bad-team line and the action lines, followed by each knowledge section as a blank line,
 * its heading and its lines indented two spaces.
 */
package net.dornerex.veiled.client.screen.diagram;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

record PlayerTooltipModel(
        Component playerName, Component lifeState, Component badTeamRelationship,
        List<Component> ownActions, List<PlayerTooltipSection> knowledge
) {
    PlayerTooltipModel {
        // Copying makes both lists immutable, so later changes to the caller's lists do not reach
        // this model.
        ownActions = List.copyOf(ownActions);
        knowledge = List.copyOf(knowledge);
    }

    List<Component> flatten() {
        List<Component> result = new ArrayList<>();
        result.add(playerName);
        result.add(lifeState);
        if (badTeamRelationship != null) result.add(badTeamRelationship);
        result.addAll(ownActions);
        for (PlayerTooltipSection section : knowledge) {
            result.add(Component.empty());
            result.add(section.heading());
            for (Component line : section.lines()) result.add(Component.literal("  ").append(line));
        }
        return List.copyOf(result);
    }
}

/*
 * Adapts a server AbilityView to one action bar row. It translates the name key, passes the
 * description through RoleBookText, and maps the ability's night decision state onto a visual
 * state.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.network.view.AbilityView;
import net.minecraft.network.chat.Component;

/// A normal ability row.
record AbilityActionBarEntry(AbilityView ability) implements ActionBarEntry {
    @Override
    public Component name() {
        return Component.translatable(ability.name());
    }

    @Override
    public Component description() {
        return RoleBookText.translated(ability.description());
    }

    @Override
    public String presentationId() {
        return ability.presentationId();
    }

    @Override
    public TargetSpec targetSpec() {
        return ability.targetSpec();
    }

    @Override
    public ActionBarVisualState visualState() {
        // NOT_APPLICABLE shows as AVAILABLE. This mapping never yields BLOCKING_PROMPT.
        return switch (ability.nightDecisionState()) {
            case UNRESOLVED -> ActionBarVisualState.UNRESOLVED;
            case SELECTED -> ActionBarVisualState.SELECTED;
            case PASSED -> ActionBarVisualState.PASSED;
            case NOT_APPLICABLE -> ActionBarVisualState.AVAILABLE;
        };
    }

    @Override
    public String shortLabel() {
        return ActionBarEntry.shortLabel(ability.id(), name());
    }

    @Override
    public boolean interactive() {
        // The row is clickable only while the ability is available now and its selection is not
        // locked.
        return ability.availableNow() && !ability.selectionLocked();
    }
}

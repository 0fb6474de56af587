/*
 * Adapts a pending prompt into an action bar entry and supplies a fallback when the ability name,
 * description or id is missing. A null name shows as "?" and a null description as empty text.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.TargetSpec;
import net.dornerex.veiled.network.view.PendingPromptView;
import net.minecraft.network.chat.Component;

record PromptActionBarEntry(PendingPromptView prompt) implements ActionBarEntry {
    @Override public Component name() {
        return prompt.abilityName() == null ? Component.literal("?") : Component.translatable(prompt.abilityName());
    }

    @Override public Component description() {
        return prompt.abilityDescription() == null ? Component.empty()
                : RoleBookText.translated(prompt.abilityDescription());
    }

    @Override public String presentationId() {
        return prompt.presentationId();
    }

    @Override public TargetSpec targetSpec() {
        return prompt.targetSpec();
    }

    /**
     * Only a REQUIRED choice marks the entry as a blocking prompt; any other requirement shows it
     * as unresolved.
     */
    @Override public ActionBarVisualState visualState() {
        return prompt.choiceRequirement() == ChoiceRequirement.REQUIRED
                ? ActionBarVisualState.BLOCKING_PROMPT : ActionBarVisualState.UNRESOLVED;
    }

    @Override public String shortLabel() {
        String id = prompt.abilityId();
        // With no ability id the label is "?" instead of one derived from the id and name.
        return id == null ? "?" : ActionBarEntry.shortLabel(id, name());
    }

    /**
     * The entry is clickable only while the prompt reports it can be answered.
     */
    @Override public boolean interactive() {
        return prompt.canAnswer();
    }
}

/*
 * Action-bar entry built from a pending prompt. The name falls back to "?" and the description to
 * empty text when the prompt has no keys. A prompt whose choice is REQUIRED shows as blocking, and
 * any other requirement shows as unresolved.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.client.screen.book.reference.RoleBookText;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.minecraft.network.chat.Component;

record PromptActionBarEntry(PendingPromptView prompt) implements ActionBarEntry {
    @Override
    public Component name() {
        return prompt.abilityName() == null ? Component.literal("?") : Component.translatable(prompt.abilityName());
    }

    @Override
    public Component description() {
        return prompt.abilityDescription() == null ? Component.empty() : RoleBookText.translated(prompt.abilityDescription());
    }

    @Override
    public String presentationId() {
        return prompt.presentationId();
    }

    @Override
    public TargetSpec targetSpec() {
        return prompt.targetSpec();
    }

    @Override
    public ActionBarVisualState visualState() {
        return prompt.choiceRequirement() == ChoiceRequirement.REQUIRED
                ? ActionBarVisualState.BLOCKING_PROMPT
                : ActionBarVisualState.UNRESOLVED;
    }

    @Override
    public String shortLabel() {
        var abilityId = prompt.abilityId();
        // Without an ability id the label is "?"; otherwise ActionBarEntry.shortLabel derives it
        // from the id and the resolved name.
        return abilityId == null ? "?" : ActionBarEntry.shortLabel(abilityId, name());
    }

    @Override
    public boolean interactive() {
        // Interactivity follows the prompt's canAnswer flag, so prompts that cannot be answered
        // are still listed.
        return prompt.canAnswer();
    }
}

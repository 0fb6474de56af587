/*
 * Expands one action bar row into the buttons it shows. The first is always a USE or CONFIRM
 * button. After it comes either a CHARGE button, for the po_kill ability in its charge form, or a
 * PASS button, for optional choices. Each button's enabled flag combines the row's interactivity,
 * a pending submission and the current decision state. List-type targets switch the main button to
 * CONFIRM while their row is the active one.
 */
package net.dornerex.veiled.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.TargetInputKind;
import net.dornerex.veiled.game.action.NightDecisionState;
import net.minecraft.network.chat.Component;

/// One action row expanded into independent action buttons.
record ActionButtonGroup(ActionBarEntry entry, List<ActionButtonSpec> buttons) {
    /**
     * Each button takes 20 px, so a row with a skip button is 40 px tall.
     */
    int height() {
        return buttons.size() * 20;
    }

    static ActionButtonGroup from(
            ActionBarEntry entry,
            DiagramInteractionController interaction,
            boolean activeEntry
    ) {
        var kind = entry.targetSpec().kind();
        // Player and guess lists are built up over several clicks, so the active row needs an
        // explicit confirm.
        var draft = kind == TargetInputKind.PLAYER_LIST || kind == TargetInputKind.GUESS_LIST;
        var enabled = entry.interactive() && !interaction.pendingSubmission();
        var confirm = activeEntry && draft;
        var buttons = new ArrayList<ActionButtonSpec>();
        var name = entry.name();
        var po = entry instanceof AbilityActionBarEntry ability
                && "po_kill".equals(ability.ability().id());
        // po_kill with a target range of exactly 0 to 1 counts as its charge form; any other range
        // is the charged kill.
        var charge = po && entry.targetSpec().minimumPlayers() == 0
                && entry.targetSpec().maximumPlayers() == 1;
        var passed = entry.visualState() == ActionBarVisualState.PASSED;
        var decisionSelected = entry.visualState() == ActionBarVisualState.SELECTED;
        // Charged means the server already holds a selection with no players, that is, the charge
        // was chosen.
        var charged = charge && entry instanceof AbilityActionBarEntry chargedAbility
                && chargedAbility.ability().selectedTarget() != null
                && chargedAbility.ability().selectedTarget().players().isEmpty();
        if (po) {
            // Only the label of po_kill changes: the kill key in charge form, the charged_kill key
            // otherwise.
            name = Component.translatable(charge ? "gui.veiled.po.kill" : "gui.veiled.po.charged_kill");
        }
        TargetProgress progress = null;
        // Progress appears only for ability and prompt rows that accept players. The count is the
        // live selection when the row is active; otherwise it is the server's chosen target,
        // counting guesses for GUESS_LIST and players otherwise.
        if ((entry instanceof AbilityActionBarEntry || entry instanceof PromptActionBarEntry)
                && entry.targetSpec().maximumPlayers() > 0) {
            var selected = 0;
            if (activeEntry) {
                selected = interaction.selectedCount();
            } else if (entry instanceof AbilityActionBarEntry targetAbility
                    && targetAbility.ability().selectedTarget() != null) {
                var target = targetAbility.ability().selectedTarget();
                selected = kind == TargetInputKind.GUESS_LIST ? target.guesses().size() : target.players().size();
            }
            // An inactive passed row gets no progress; its label shows the passed state instead.
            if (activeEntry || entry.visualState() != ActionBarVisualState.PASSED) {
                progress = new TargetProgress(selected, entry.targetSpec().maximumPlayers());
            }
        }
        if (!activeEntry && entry.visualState() == ActionBarVisualState.PASSED) {
            name = name.copy().append(" · ").append(ActionStateText.label(ActionBarVisualState.PASSED));
        }
        // The main button is disabled after a pass or a charge, and while confirming it also needs
        // canSubmit.
        buttons.add(new ActionButtonSpec(confirm ? ActionButtonOperation.CONFIRM : ActionButtonOperation.USE,
                confirm ? Component.translatable("gui.veiled.confirm") : name,
                enabled && !passed && !charged && (!confirm || interaction.canSubmit()), progress));
        if (charge) {
            // Charge stays enabled when the row is inactive or already charged, and a SELECTED
            // decision blocks it unless that decision is the charge.
            buttons.add(new ActionButtonSpec(ActionButtonOperation.CHARGE, Component.translatable("gui.veiled.charge"),
                    enabled && (!activeEntry || charged) && (!decisionSelected || charged), null));
        } else {
            // && binds tighter than ||: an optional ability counts only when it has a night
            // decision state, while any optional prompt counts.
            var optional = entry instanceof AbilityActionBarEntry optionalAbility
                    && optionalAbility.ability().choiceRequirement() == ChoiceRequirement.OPTIONAL
                    && optionalAbility.ability().nightDecisionState()
                    != NightDecisionState.NOT_APPLICABLE
                    || entry instanceof PromptActionBarEntry prompt
                    && prompt.prompt().choiceRequirement() == ChoiceRequirement.OPTIONAL;
            // po_kill outside its charge form gets no skip button.
            if (optional && !po) {
                var skip = Component.translatable("gui.veiled.skip_ability", entry.name());
                // A positive auto-pass countdown is shown on the skip label, for example " [12]".
                if (entry instanceof AbilityActionBarEntry skipAbility
                        && skipAbility.ability().autoPassSecondsRemaining() > 0) {
                    skip = skip.copy().append(
                            " [" + skipAbility.ability().autoPassSecondsRemaining() + "]");
                }
                // Pass is enabled when the row is inactive or already passed, and never while a
                // decision is SELECTED.
                buttons.add(new ActionButtonSpec(ActionButtonOperation.PASS, skip,
                        enabled && (!activeEntry || passed) && !decisionSelected, null));
            }
        }
        // The copy makes the button list unmodifiable.
        return new ActionButtonGroup(entry, List.copyOf(buttons));
    }
}

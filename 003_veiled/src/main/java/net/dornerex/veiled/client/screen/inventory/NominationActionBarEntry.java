/*
 * Action-bar entry for nominating a player, with a fixed name, description, presentation id
 * "nominate" and label "N". It always reports the AVAILABLE state and is always interactive. Only
 * the target spec comes from the wrapped nomination view, which it returns unchanged.
 */
package net.dornerex.veiled.client.screen.inventory;

import net.dornerex.veiled.game.mechanics.ability.target.TargetSpec;
import net.dornerex.veiled.network.view.gameplay.participant.NominationView;
import net.minecraft.network.chat.Component;

record NominationActionBarEntry(NominationView nomination) implements ActionBarEntry {
    @Override
    public Component name() {
        return Component.translatable("gui.veiled.nominate");
    }

    @Override
    public Component description() {
        return Component.translatable("gui.veiled.nominate.description");
    }

    @Override
    public String presentationId() {
        return "nominate";
    }

    @Override
    public TargetSpec targetSpec() {
        return nomination.targetSpec();
    }

    @Override
    public ActionBarVisualState visualState() {
        return ActionBarVisualState.AVAILABLE;
    }

    @Override
    public String shortLabel() {
        return "N";
    }

    @Override
    public boolean interactive() {
        return true;
    }
}

/*
 * Fixed action bar entry for calling an early end: it is always available and interactive, needs
 * no target, and shows the short label E with a translated name and description.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.game.ability.TargetSpec;
import net.minecraft.network.chat.Component;

/** Action bar entry for calling an early end. */
record EarlyEndActionBarEntry() implements ActionBarEntry {
    @Override public Component name() { return Component.translatable("gui.veiled.call_early_end"); }
    @Override public Component description() { return Component.translatable("gui.veiled.call_early_end.description"); }
    /**
     * "early_end" is not a known marker id, so DiagramMarkerType.fromPresentationId maps it to
     * GENERIC.
     */
    @Override public String presentationId() { return "early_end"; }
    @Override public TargetSpec targetSpec() { return TargetSpec.none(); }
    @Override public ActionBarVisualState visualState() { return ActionBarVisualState.AVAILABLE; }
    @Override public String shortLabel() { return "E"; }
    @Override public boolean interactive() { return true; }
}

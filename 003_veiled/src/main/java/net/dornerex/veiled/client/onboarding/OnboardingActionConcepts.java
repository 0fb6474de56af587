/*
 * Maps the rule concepts of an ability or prompt onto onboarding topic keys. It also tests whether
 * a widget's tooltip has stayed on screen past its delay. Its third job is to record what the
 * action selector currently shows into the onboarding runtime's exposure state, together with an
 * ACTIONS anchor for the given bounds.
 */
package net.dornerex.veiled.client.onboarding;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.dornerex.veiled.client.screen.inventory.VeiledScreen;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.game.knowledge.presentation.RuleConcept;
import net.dornerex.veiled.mixin.client.presentation.WidgetTooltipAccessor;
import net.dornerex.veiled.mixin.client.presentation.WidgetTooltipTimingAccessor;
import net.dornerex.veiled.network.view.gameplay.participant.AbilityView;
import net.dornerex.veiled.network.view.gameplay.participant.PendingPromptView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.WidgetTooltipHolder;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Util;

public final class OnboardingActionConcepts {
    private OnboardingActionConcepts() {}

    public static Set<String> visible(AbilityView ability, boolean selectorOpen) {
        return visible(ability.concepts(), selectorOpen);
    }

    private static Set<String> visible(
            Set<RuleConcept> concepts,
            boolean selectorOpen
    ) {
        var topics = new HashSet<String>();
        if (concepts.contains(RuleConcept.SHARED_TARGET_AGREEMENT)) {
            topics.add("ability.agreement");
        }
        // The agreement topic shows whenever its concept is present, but the ordered-target topic
        // shows only while the target selector is open.
        if (selectorOpen && concepts.contains(RuleConcept.ORDERED_TARGETS)) {
            topics.add("target.ordered");
        }
        return Set.copyOf(topics);
    }

    public static Set<String> visiblePrompt(PendingPromptView prompt) {
        // A prompt that cannot be answered exposes no topics. Answerable prompts are treated as
        // having the selector closed, so they never yield the ordered-target topic.
        return prompt.canAnswer() ? visible(prompt.concepts(), false) : Set.of();
    }

    public static boolean tooltipVisible(AbstractWidget widget) {
        // These casts need the accessor interfaces to be implemented by the widget and its tooltip
        // holder; otherwise they throw ClassCastException.
        WidgetTooltipHolder holder = ((WidgetTooltipAccessor) widget).veiled$tooltip();
        WidgetTooltipTimingAccessor timing = (WidgetTooltipTimingAccessor) holder;
        // The comparison is strict. Example: with a 500 ms delay and display starting at 1000, the
        // result is false at 1500 and true at 1501.
        return timing.veiled$wasDisplayed()
                && Util.getMillis() - timing.veiled$displayStartTime()
                > timing.veiled$delay().toMillis();
    }

    public static void selectorVisible(
            Screen screen,
            Set<String> topics,
            boolean ability,
            boolean prompt,
            Set<UUID> limitedHandles,
            UiRect bounds
    ) {
        var runtime = ClientOnboarding.currentRuntime();
        // Records only for the screen actually shown, only when it is an action selector, and only
        // while the runtime's participant is current; otherwise the earlier exposure is left as it
        // was.
        if (runtime == null || screen != Minecraft.getInstance().gui.screen()
                || !VeiledScreen.isActionSelector(screen)
                || !runtime.exposures.currentParticipant()) return;
        var exposures = runtime.exposures;
        // Stamps this exposure with the current onboarding tick.
        exposures.actionExposureTick = exposures.tickCount;
        // Set.copyOf takes a snapshot that later changes by the caller cannot reach, and it throws
        // on null elements.
        exposures.visibleActionTopics = Set.copyOf(topics);
        exposures.visibleAbilityControl = ability;
        exposures.visiblePromptControl = prompt;
        exposures.visibleLimitedHandles = Set.copyOf(limitedHandles);
        // Cleared so that a target topic recorded earlier does not carry over into this selector
        // exposure.
        exposures.visibleTargetTopic = null;
        runtime.anchors.put(OnboardingAnchors.Id.ACTIONS, screen, bounds);
    }
}

package net.dornerex.veiled.network.view;

import java.util.UUID;

import net.dornerex.veiled.game.ability.ChoiceRequirement;
import net.dornerex.veiled.game.ability.PromptVisibility;
import net.dornerex.veiled.game.ability.TargetSpec;

/** Private prompt asking for an ability answer. */
public record PendingPromptView(
        UUID promptId,
        UUID ownerId,
        String abilityId,
        String abilityName,
        String abilityDescription,
        String presentationId,
        TargetSpec targetSpec,
        PromptVisibility visibility,
        ChoiceRequirement choiceRequirement,
        long timeoutTick,
        boolean canAnswer) {}

package net.dornerex.veiled.client.onboarding;

import net.dornerex.veiled.client.session.ClientNightInput;
import net.dornerex.veiled.game.mechanics.ability.policy.ChoiceRequirement;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;

/** Gating rules for when onboarding captions may appear. */
final class OnboardingPolicy {
    private OnboardingPolicy() {
    }

    /** Captions appear only while the player is in a world. */
    static boolean visible(Minecraft client) {
        return client.level != null && client.player != null;
    }

    /**
     * True while the player owes a decision now: their vote turn, an early-end vote, or a required
     * prompt or night choice.
     */
    static boolean requiredInput(PlayerGameView view) {
        return view.vote() != null && view.vote().yourTurn() && view.vote().ticksRemaining() > 0
                || view.earlyEndVote() != null && view.earlyEndVote().active()
                || view.prompts().stream().anyMatch(prompt -> prompt.canAnswer()
                && prompt.choiceRequirement() == ChoiceRequirement.REQUIRED)
                || ClientNightInput.from(view).hasRequiredChoice();
    }

    /** Topics that explain the pending decision itself may still be shown. */
    static boolean allowedDuringRequiredInput(String topic) {
        return topic.equals("vote.turn") || topic.equals("meeting.early_end") || topic.equals("prompt.new")
                || topic.equals("night.open_inventory") || topic.equals("ability.find")
                || topic.startsWith("target.");
    }

    /** Topics shown over the inventory's action controls, which come after the seats introduction. */
    static boolean needsInventoryIntroduction(String topic) {
        return topic.startsWith("ability.") || topic.startsWith("target.") || topic.equals("prompt.new");
    }
}

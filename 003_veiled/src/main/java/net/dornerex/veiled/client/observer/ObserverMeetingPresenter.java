/*
 * Builds the translatable HUD lines that show observers a meeting ballot. The lines are, in order:
 * the nominee, then either a settling notice or the current voter with an optional turn timer,
 * then the voting order, then one line per locked vote. Player ids are resolved to names through
 * the public match view, and ids not found there fall back to their UUID text.
 */
package net.dornerex.veiled.client.observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.dornerex.veiled.game.mechanics.meeting.MeetingDisplaySnapshot;
import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;
import net.minecraft.network.chat.Component;

public final class ObserverMeetingPresenter {
    private ObserverMeetingPresenter() {}

    public static List<Component> lines(
            PublicMatchView view,
            MeetingDisplaySnapshot meeting,
            long turnSeconds
    ) {
        var lines = new ArrayList<Component>();
        lines.add(Component.translatable(
                "hud.veiled.observe.ballot.nominee",
                name(view, meeting.nominee())
        ));
        // Settling takes precedence over the current voter. When the ballot is not settling and
        // has no current voter, neither line nor the timer is added.
        if (meeting.settling()) {
            lines.add(Component.translatable("hud.veiled.observe.ballot.settling"));
        } else if (meeting.currentVoter() != null) {
            lines.add(Component.translatable(
                    "hud.veiled.observe.ballot.current_voter",
                    name(view, meeting.currentVoter())
            ));
            // A negative turnSeconds suppresses the timer line, while zero is still shown.
            if (turnSeconds >= 0) lines.add(Component.translatable(
                    "hud.veiled.observe.ballot.timer",
                    turnSeconds
            ));
        }
        lines.add(Component.translatable(
                "hud.veiled.observe.ballot.order",
                String.join(", ", meeting.order().stream().map(id -> name(view, id)).toList())
        ));
        // Each vote intent's key is built from its enum constant name, lower-cased with
        // Locale.ROOT so that locale-specific casing rules cannot alter the key. For example, a
        // constant A_B maps to hud.veiled.observe.ballot.a_b.
        for (MeetingDisplaySnapshot.ShownVote vote : meeting.lockedVotes()) {
            lines.add(Component.translatable(
                    "hud.veiled.observe.ballot.locked_vote",
                    name(view, vote.voter()),
                    Component.translatable(
                            "hud.veiled.observe.ballot."
                                    + vote.intent().name().toLowerCase(Locale.ROOT)
                    )
            ));
        }
        // Returns an unmodifiable copy, so callers cannot alter the lines.
        return List.copyOf(lines);
    }

    /**
     * Does a linear scan on every lookup and takes the first player with a matching id.
     */
    private static String name(PublicMatchView view, UUID id) {
        return view.players().stream()
                .filter(player -> player.id().equals(id))
                .map(player -> player.name())
                .findFirst()
                .orElse(id.toString());
    }
}

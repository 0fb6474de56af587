/*
 * A validated record of one public death announcement: non-negative sequence and round, at least
 * one player, and a non-null title key and argument.
 */
package net.dornerex.veiled.game.knowledge.presentation;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record PublicDeathAnnouncement(
    long sequence,
    int round,
    List<UUID> players,
    String titleTranslationKey,
    String argument
) {
    public PublicDeathAnnouncement {
        if (sequence < 0L || round < 0) {
            throw new IllegalArgumentException("Invalid announcement identity");
        }
        // Copied before the empty check; a null list or null element throws NullPointerException.
        players = List.copyOf(players);
        if (players.isEmpty()) {
            throw new IllegalArgumentException("Announcement has no players");
        }
        titleTranslationKey = Objects.requireNonNull(titleTranslationKey);
        argument = Objects.requireNonNull(argument);
    }
}

package net.dornerex.veiled.server.audience;

import java.util.UUID;

import net.dornerex.veiled.game.GameSession;
import net.dornerex.veiled.server.VeiledOperationException;

/// Validates observer entry and rejects players already in a match.
public final class ObserverAccessPolicy {
    private ObserverAccessPolicy() { }

    /// Validates that the player may enter the supplied match as an observer
    /// in the chosen mode.
    ///
    /// @param session observed match, or null outside one
    /// @param player requesting player
    /// @param mode requested observer mode
    /// @param administrator whether the player may observe administratively
    public static void validate(final GameSession session, final UUID player,
                                final ObserverMode mode, final boolean administrator) {
        // Checks run in this order, so a missing or finished match is reported before
        // participation or permission.
        if (session == null || session.finished()) {
            throw VeiledOperationException.translated("error.veiled.observe.no_match");
        }
        // Participants of this match cannot also observe it in either mode.
        if (session.findPlayer(player) != null) {
            throw VeiledOperationException.translated("error.veiled.observe.participant");
        }
        // NORMAL mode never needs the administrator flag.
        if (mode == ObserverMode.ADMIN && !administrator) {
            throw VeiledOperationException.translated("error.veiled.observe.permission");
        }
    }
}

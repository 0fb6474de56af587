/*
 * Guards entry into observation and throws a translated operation error at the first failed check:
 * no running match, the player already takes part in it, or admin mode requested without
 * administrator rights.
 */
package net.dornerex.veiled.server.audience;

import java.util.UUID;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.runtime.VeiledOperationException;

public final class ObserverAccessPolicy
{
    private ObserverAccessPolicy()
    {
    }
    
    public static void validate(GameSession session, UUID player, ObserverMode mode, boolean administrator)
    {
        // A finished session is refused the same way as a missing one.
        if(session == null || session.finished())
            throw VeiledOperationException.translated("error.veiled.observe.no_match");
        if(session.findPlayer(player) != null)
            throw VeiledOperationException.translated("error.veiled.observe.participant");
        if(mode == ObserverMode.ADMIN && !administrator)
            throw VeiledOperationException.translated("error.veiled.observe.permission");
    }
}

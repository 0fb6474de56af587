/*
 * Bundles a running match's session with its prepared runtime and, optionally, the portal access
 * and portal state services; runtimeMap reads the map from the runtime's world.
 */
package net.dornerex.veiled.server.lifecycle;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalAccessService;
import net.dornerex.veiled.infrastructure.acoustic.access.MatchPortalStateController;
import net.dornerex.veiled.infrastructure.world.preparation.PreparedMatchRuntime;
import net.dornerex.veiled.map.runtime.RuntimeMap;

public record ActiveMatch(
        GameSession session,
        PreparedMatchRuntime runtime,
        MatchPortalAccessService portalAccess,
        MatchPortalStateController portalStates
) {
    public ActiveMatch(GameSession session, PreparedMatchRuntime runtime) {
        // Portal services are null in this form, so any caller reading them must handle null.
        this(session, runtime, null, null);
    }

    public RuntimeMap runtimeMap() {
        return runtime.world();
    }
}

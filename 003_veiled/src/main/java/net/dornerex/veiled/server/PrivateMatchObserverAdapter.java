/*
 * Feeds the generic observer placement with live server state. Eligibility, conflicts and
 * completion are read from the match runtime, the session, the audience and the map tooling.
 * Entering puts a player into normal observer mode, and presenting refreshes the waiting room
 * before it resynchronizes the observer view. The identity checks on player objects let the
 * placement tell a stale ServerPlayer from the current one after a reconnect.
 */
package net.dornerex.veiled.server;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.dornerex.veiled.audience.ObserverMode;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.map.authoring.MapAdministrationService;
import net.dornerex.veiled.map.runtime.MapEditorWorldController;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.lifecycle.MatchRuntimeOwner;
import net.dornerex.veiled.server.observer.ObserverCoordinator;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

record PrivateMatchObserverAdapter(MinecraftServer server, MatchRuntimeOwner runtime, MatchRuntimeOwner.Access matchAccess,
                                   BooleanSupplier stopping, boolean hosted, ObserverCoordinator observer,
                                   MatchAudienceService audience, MapAdministrationService mapAdmin,
                                   MapEditorWorldController editorWorlds, MapPreviewCoordinator previews,
                                   WaitingRoomCoordinator room)
        implements PrivateMatchObserverPlacement.Access<ServerPlayer> {
    @Override
    public List<ServerPlayer> connected() {
        return server.getPlayerList().getPlayers();
    }

    @Override
    public UUID id(ServerPlayer player) {
        return player.getUUID();
    }

    // Returns the running match a connected non-participant may observe, or null.
    @Override
    public UUID eligible(ServerPlayer player) {
        GameSession active=matchAccess.session();
        // Any failed condition yields null, which stops placement. That covers a server that is
        // not hosted or is stopping, a pending runtime, an unhealthy session, a removed or
        // disconnected player, a player object that is no longer the one registered for its UUID,
        // and a participant of the match.
        if(!hosted||stopping.getAsBoolean()||runtime.pending()!=null||!matchAccess.healthy(active)||player.isRemoved()
                ||!((HostingCommonConnectionAccess)player.connection).veiled$connection().isConnected()
                ||server.getPlayerList().getPlayer(player.getUUID())!=player||active.findPlayer(player.getUUID())!=null)return null;
        return active.matchId().value();
    }

    @Override
    public boolean blocked(UUID id) {
        // Any of these activities postpones placement rather than counting as a failure.
        return observer.pendingEvacuation(id)||mapAdmin.hasActiveSession(id)||editorWorlds.hasPendingPreparation(id)
                ||previews.hasMapPreview(id);
    }

    @Override
    public boolean observing(ServerPlayer player,UUID match) {
        // This needs both the audience entry for this exact match and presence in the match's
        // runtime level; if either is missing, the caller runs enter again.
        return audience.find(player.getUUID()).filter(entry->entry.matchId().value().equals(match)).isPresent()
                &&player.level()==runtime.active().runtimeMap().level();
    }

    @Override
    public void enter(ServerPlayer player) {
        observer.observe(player, ObserverMode.NORMAL);
    }

    @Override
    public void publish(ServerPlayer player) {
        room.publish(player);
        observer.resynchronize(player);
    }
}

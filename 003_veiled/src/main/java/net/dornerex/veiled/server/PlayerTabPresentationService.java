/*
 * Builds a snapshot of every connected player's tab presence and sends it to players over the
 * network. A UUID counts as living or dead if the match session has it as a participant, as a
 * plain or admin observer if it has an audience entry, and as lobby otherwise. publish compares
 * the full presence map, the match id and the observer session map against the copies it sent
 * last, and broadcasts only when one of them changed or when forced. send(player) sends to one
 * player and leaves that stored state alone. Each payload also carries the room epoch and the
 * recipient's own observer mode and session.
 */
package net.dornerex.veiled.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.network.payload.match.PlayerPresenceSnapshotPayload;
import net.dornerex.veiled.network.view.gameplay.publicview.PlayerPresence;
import net.dornerex.veiled.server.audience.MatchAudienceService;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.server.lifecycle.ActiveMatch;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerTabPresentationService {
    private final MinecraftServer server;
    private final Supplier<GameSession> session;
    private final MatchAudienceService observers;
    private final Supplier<UUID> roomEpoch;
    private final Supplier<ActiveMatch> active;
    /**
     * Last broadcast state starts empty with no match, so an unforced publish with no players, no
     * session and no observers sends nothing.
     */
    private Map<UUID, PlayerPresence> published=Map.of();
    private UUID publishedMatch;
    private Map<UUID,UUID> publishedAssociations=Map.of();

    PlayerTabPresentationService(MinecraftServer server,Supplier<GameSession> session,MatchAudienceService observers,Supplier<UUID> roomEpoch,Supplier<ActiveMatch> active){this.server=server;this.session=session;this.observers=observers;this.roomEpoch=roomEpoch;this.active=active;}

    public PlayerPresence presence(UUID id){
        var game=session.get();
        // Participation is checked first, so a UUID found in the session is never reported as an
        // observer or a lobby player, even if it has an audience entry.
        if(game!=null&&game.findPlayer(id)!=null)return game.presentation().publiclyAlive(id)?PlayerPresence.LIVING:PlayerPresence.DEAD;
        return observers.find(id).map(value->value.administrative()?PlayerPresence.ADMIN_OBSERVER:PlayerPresence.OBSERVER).orElse(PlayerPresence.LOBBY);
    }

    // Sends a snapshot to every player unless presences, match and observer sessions are unchanged.
    void publish(boolean force){
        var current=new HashMap<UUID,PlayerPresence>();
        server.getPlayerList().getPlayers().forEach(player->current.put(player.getUUID(),presence(player.getUUID())));
        UUID match=session.get()==null?null:session.get().matchId().value();
        Map<UUID,UUID> associations=new HashMap<>();
        observers.entries().forEach(entry->associations.put(entry.playerId(),entry.observerSessionId()));
        // Map equality compares entries, so a fresh HashMap equals its stored copy when the
        // contents agree; a change in one observer's session id alone resends to everyone.
        if(!force&&associations.equals(publishedAssociations)&&current.equals(published)&&Objects.equals(match,publishedMatch))return;
        for(ServerPlayer player:server.getPlayerList().getPlayers())send(player,current,match);
        published=Map.copyOf(current);publishedMatch=match;publishedAssociations=Map.copyOf(associations);
    }

    void send(ServerPlayer player){
        var current=new HashMap<UUID,PlayerPresence>();
        server.getPlayerList().getPlayers().forEach(other->current.put(other.getUUID(),presence(other.getUUID())));
        send(player,current,session.get()==null?null:session.get().matchId().value());
    }

    private void send(ServerPlayer player,Map<UUID,PlayerPresence> current,UUID match){
        ObserverEntry entry=observers.find(player.getUUID()).orElse(null);
        // The dimension is read from the active match only when a match id exists; a recipient
        // with no observer entry gets a null mode and session.
        ServerPlayNetworking.send(player,new PlayerPresenceSnapshotPayload(
                roomEpoch.get(),match,match==null?null:active.get().runtimeMap().level().dimension().identifier(),current,entry==null?null:entry.mode(),entry==null?null:entry.observerSessionId()));
    }
}

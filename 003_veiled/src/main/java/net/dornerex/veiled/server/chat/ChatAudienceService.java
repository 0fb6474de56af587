/*
 * Freezes who may hear chat for the length of one broadcast. broadcast, which must run on the
 * server thread, captures a Frame holding a chat member and a level for every online player over a
 * single spatial voice snapshot. It pushes the frame on a per-thread stack, runs the operation,
 * and pops the frame afterwards even if the operation throws. Code inside the operation reaches
 * the innermost frame through frameForCurrentBroadcast, and the frame's member and
 * localAudienceAllows results fit the inputs of ChatAudiencePolicy.mayDeliver.
 */
package net.dornerex.veiled.server.chat;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.infrastructure.voice.SpatialVoiceSnapshot;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.audience.ObserverEntry;
import net.dornerex.veiled.server.observer.ObserverAccessFrame;
import net.dornerex.veiled.server.spatial.VoiceRoutingRegistry;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ChatAudienceService
{
    /**
     * Pairs a member with whether the player was admitted through the lobby fallback, which lets
     * two such players hear each other without any spatial check.
     */
    private record Admission(ChatAudiencePolicy.Member member, boolean lobbyFallback)
    {
    }
    
    public static final class Frame
    {
        private final Map<ServerPlayer, Admission> members;
        private final Map<ServerPlayer, ServerLevel> levels;
        private final SpatialVoiceSnapshot spatial;
        
        private Frame(
            Map<ServerPlayer, Admission> members,
            Map<ServerPlayer, ServerLevel> levels,
            SpatialVoiceSnapshot spatial)
        {
            // Identity maps key on the player object itself rather than on equals, and copying
            // then wrapping them keeps the frame fixed once built.
            this.members = Collections.unmodifiableMap(new IdentityHashMap<>(members));
            this.levels = Collections.unmodifiableMap(new IdentityHashMap<>(levels));
            this.spatial = spatial;
        }
        
        public ChatAudiencePolicy.Member member(ServerPlayer player)
        {
            Admission captured = members.get(player);
            // A player who was not online at capture time, such as one who joined mid-broadcast,
            // gets an inactive OTHER member, so only public or self messages reach them.
            return captured == null
                ? new ChatAudiencePolicy.Member(
                player.getUUID(),
                null,
                ChatAudiencePolicy.Kind.OTHER,
                false)
                : captured.member();
        }
        
        public boolean localAudienceAllows(ServerPlayer source, ServerPlayer target)
        {
            Admission from = members.get(source);
            Admission to = members.get(target);
            // Players missing from the frame are never local to anyone; otherwise both need the
            // lobby fallback, or the same level object plus audibility in the captured snapshot.
            if(from == null || to == null)
                return false;
            if(from.lobbyFallback() && to.lobbyFallback())
                return true;
            return levels.get(source) == levels.get(target)
                && ChatSpatialAudience.mayHear(spatial, source, target);
        }
    }
    
    // Stack of captured frames per thread, so nested broadcasts each see their own audience
    private static final ThreadLocal<Deque<Frame>> broadcasts = new ThreadLocal<>();
    
    private ChatAudienceService()
    {
    }
    
    public static void broadcast(MinecraftServer server, Runnable operation)
    {
        // Capture reads live server state, so it is allowed only on the server thread.
        if(!server.isSameThread())
            throw new IllegalStateException("Chat audience must be captured on the server thread");
        Frame frame = capture(server);
        Deque<Frame> stack = broadcasts.get();
        if(stack == null)
        {
            stack = new ArrayDeque<>();
            broadcasts.set(stack);
        }
        stack.push(frame);
        try
        {
            operation.run();
        }
        finally
        {
            // Popping in finally keeps the stack balanced when the operation throws, and the
            // thread-local is cleared once the outermost broadcast ends so no empty deque stays on
            // the thread.
            stack.pop();
            if(stack.isEmpty())
                broadcasts.remove();
        }
    }
    
    public static Frame frameForCurrentBroadcast()
    {
        Deque<Frame> stack = broadcasts.get();
        if(stack == null || stack.isEmpty())
            throw new IllegalStateException("No captured chat broadcast");
        // peek returns the most recently pushed frame, which belongs to the innermost broadcast.
        return stack.peek();
    }
    
    private static Frame capture(MinecraftServer server)
    {
        GameManager manager = ServerRuntime.find(server);
        GameSession session = manager == null ? null : manager.session();
        SpatialVoiceSnapshot spatial = VoiceRoutingRegistry.forServer(server).snapshot();
        IdentityHashMap<ServerPlayer, Admission> members = new IdentityHashMap<>();
        IdentityHashMap<ServerPlayer, ServerLevel> levels = new IdentityHashMap<>();
        for(ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers()))
        {
            levels.put(player, player.level());
            members.put(player, admission(player, manager, session, spatial));
        }
        return new Frame(members, levels, spatial);
    }
    
    private static Admission admission(
        ServerPlayer player,
        GameManager manager,
        GameSession session,
        SpatialVoiceSnapshot spatial)
    {
        UUID id = player.getUUID();
        // Without a game manager there is no match to keep apart, so every player becomes an
        // active OTHER member with the lobby fallback, and any two players count as local to each
        // other.
        if(manager == null)
            return new Admission(
                new ChatAudiencePolicy.Member(id, null, ChatAudiencePolicy.Kind.OTHER, true),
                true);
        ObserverAccessFrame access = manager.observerInteractions().capture(player);
        SpatialVoiceSnapshot.Endpoint endpoint = spatial.endpoint(player);
        // An endpoint that is transitioning or pending makes the player unavailable, while a
        // missing endpoint does not.
        boolean transitioning = endpoint != null
            && (endpoint.status() == SpatialVoiceSnapshot.Status.TRANSITIONING
            || endpoint.status() == SpatialVoiceSnapshot.Status.PENDING);
        // Every kind of member builds on this shared availability: a current connection, no
        // pending evacuation and no voice transition.
        boolean available = access.currentConnection()
            && !access.evacuationPending()
            && !transitioning;
        ObserverEntry observer = access.entry();
        if(observer != null)
        {
            // An observer is active only for the running match, on its level and before
            // termination, and an admin observer must also still hold its permission at capture
            // time; observers never receive the lobby fallback.
            boolean active = available
                && session != null
                && observer.matchId().equals(session.matchId())
                && access.currentMatchLevel()
                && !access.matchTerminating()
                && (!observer.administrative() || access.administrativePermission());
            return new Admission(
                new ChatAudiencePolicy.Member(
                    id,
                    observer.matchId().value(),
                    observer.administrative()
                        ? ChatAudiencePolicy.Kind.ADMIN_OBSERVER
                        : ChatAudiencePolicy.Kind.OBSERVER,
                    active),
                false);
        }
        // Participants of the current session become active on the same terms as observers, except
        // that no permission check applies.
        if(session != null && session.findPlayer(id) != null)
            return new Admission(
                new ChatAudiencePolicy.Member(
                    id,
                    session.matchId().value(),
                    ChatAudiencePolicy.Kind.PARTICIPANT,
                    available && access.currentMatchLevel() && !access.matchTerminating()),
                false);
        Optional<SpatialContextView> context = manager.spatialContexts()
            .current(player)
            .context();
        // Without a known context, an unrouted or unmanaged endpoint counts as the public lobby
        boolean establishedLobby = context
            .map(view -> view.kind() == SpatialContextKind.PUBLIC_LOBBY)
            .orElse(endpoint == null
                || endpoint.status() == SpatialVoiceSnapshot.Status.UNMANAGED);
        // The lobby fallback applies only while no session exists and the player is not under
        // private-waiting restriction.
        boolean lobbyFallback = session == null
            && available
            && establishedLobby
            && !manager.privateWaitingRestricted(player);
        // A local context needs an ACTIVE endpoint whose context id equals the player's current
        // non-match context and whose dimension string equals the player's level dimension.
        boolean localContext = endpoint != null
            && endpoint.status() == SpatialVoiceSnapshot.Status.ACTIVE
            && context
            .map(view -> view.kind() != SpatialContextKind.MATCH
                && view.id().equals(endpoint.contextId())
                && view.dimension().equals(
                player.level().dimension().identifier().toString()))
            .orElse(false);
        // Everyone else becomes an OTHER member without a match id, active when available,
        // unrestricted, and either in the lobby fallback or in a local context.
        return new Admission(
            new ChatAudiencePolicy.Member(
                id,
                null,
                ChatAudiencePolicy.Kind.OTHER,
                available
                    && !manager.privateWaitingRestricted(player)
                    && (lobbyFallback || localContext)),
            lobbyFallback);
    }
}

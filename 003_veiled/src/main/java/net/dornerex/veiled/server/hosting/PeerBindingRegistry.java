/*
 * Holds short-lived, per-server bindings from a backend connection's remote socket address to the
 * relay epoch and peer that announced it, so a later connection from that address can claim them
 * once. register checks the epoch against RelayBindings and stores the binding under the class
 * lock. It returns a handle that only flags the binding as revoked. consume removes a binding and
 * returns it while it is under 30 seconds old, and clear drops every entry for a server.
 */
package net.dornerex.veiled.server.hosting;

import java.net.SocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.dornerex.veiled.hosting.protocol.admission.PeerStage;
import net.dornerex.veiled.hosting.protocol.session.PeerId;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.minecraft.server.MinecraftServer;

public final class PeerBindingRegistry {
    private static final Map<MinecraftServer,Map<SocketAddress,Binding>> PENDING = new IdentityHashMap<>();
    private PeerBindingRegistry() { }
    public static synchronized AutoCloseable register(MinecraftServer server,SocketAddress remote,RelayEpoch epoch,PeerId peer,Consumer<PeerStage> revoke){
        HostedServerContext context = Objects.requireNonNull(HostedServerContexts.get(server));
        if(!RelayBindings.current(server,context,epoch)) throw new IllegalStateException("Stale relay binding");
        Map<SocketAddress,Binding> pending = PENDING.computeIfAbsent(server,ignored->new HashMap<>());
        // Drop bindings that expired before being consumed
        pending.values().removeIf(value->System.nanoTime()-value.createdAt()>=Duration.ofSeconds(30).toNanos());
        Binding binding = new Binding(epoch,peer,revoke,System.nanoTime(),new AtomicBoolean());
        // The 32-entry cap is checked before insertion, and a second pending binding for the same
        // remote address also throws, leaving the first entry in place.
        if(pending.size()>=32||pending.putIfAbsent(remote,binding)!=null) throw new IllegalStateException("Backend binding capacity reached");
        // Closing the handle does not remove the entry; it only sets the shared flag that holders
        // of the Binding can read.
        return ()->binding.revoked().set(true);
    }
    static synchronized Binding consume(MinecraftServer server,SocketAddress remote){
        Map<SocketAddress,Binding> pending = PENDING.get(server);
        Binding binding = pending==null?null:pending.remove(remote);
        // An entry found but 30 seconds or older is still removed, yet reported as null just like
        // a missing one.
        return binding==null||System.nanoTime()-binding.createdAt()>=Duration.ofSeconds(30).toNanos()?null:binding;
    }
    static synchronized void clear(MinecraftServer server){ PENDING.remove(server); }
    public record Binding(RelayEpoch epoch,PeerId peer,Consumer<PeerStage> changed,long createdAt,AtomicBoolean revoked){ public SessionKey session(){return epoch.remoteSession();} }
}

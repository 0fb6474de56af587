/*
 * Tracks, per server identity, the single active relay binding (host context plus epoch) and the
 * join code published for it. install and revoke must run on the server thread, and install
 * refuses a second binding. revoke succeeds only for the exact context and epoch, clears the code
 * as well, and then has HostedAdmissions revoke that epoch's admissions. current is the gate the
 * rest of the hosting code uses; it also requires HostedServerContexts to still map the server to
 * the same context.
 */
package net.dornerex.veiled.server.hosting;

import java.util.IdentityHashMap;
import java.util.Map;

import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.minecraft.server.MinecraftServer;

public final class RelayBindings {
    private static final Map<MinecraftServer,Binding> ACTIVE = new IdentityHashMap<>();
    private static final Map<MinecraftServer,JoinCode> CODES = new IdentityHashMap<>();
    private RelayBindings() { }
    public static synchronized void confirmCode(MinecraftServer server,HostedServerContext context,RelayEpoch epoch,JoinCode code){
        if(!server.isSameThread()) throw new IllegalStateException("Code publication requires server thread");
        // A code confirmed for an epoch that is no longer current is dropped, so a late
        // confirmation cannot republish a code after revoke.
        if(current(server,context,epoch)) CODES.put(server,code);
    }
    public static synchronized String code(MinecraftServer server){ JoinCode code = CODES.get(server); return code==null?null:code.value(); }
    public static synchronized boolean current(MinecraftServer server,HostedServerContext context,RelayEpoch epoch){
        // Context is compared by identity and epoch by equals, so an equal but separately created
        // context never counts as current.
        Binding binding = ACTIVE.get(server); return binding!=null&&binding.context()==context&&binding.epoch().equals(epoch)&&HostedServerContexts.get(server)==context;
    }
    public static void install(MinecraftServer server,HostedServerContext context,RelayEpoch epoch){
        if(!server.isSameThread()) throw new IllegalStateException("Relay installation requires server thread");
        synchronized(RelayBindings.class){
            if(HostedServerContexts.get(server)!=context) throw new IllegalStateException("Host context changed");
            if(ACTIVE.containsKey(server)) throw new IllegalStateException("Relay binding already installed");
            ACTIVE.put(server,new Binding(context,epoch));
        }
    }
    public static boolean revoke(MinecraftServer server,HostedServerContext context,RelayEpoch epoch){
        if(!server.isSameThread()) throw new IllegalStateException("Relay revocation requires server thread");
        synchronized(RelayBindings.class){
            Binding binding=ACTIVE.get(server);
            // A mismatched context or epoch leaves the active binding and its code untouched and
            // reports false.
            if(binding==null||binding.context()!=context||!binding.epoch().equals(epoch)) return false;
            ACTIVE.remove(server);
            CODES.remove(server);
        }
        // Admissions are revoked outside the lock
        HostedAdmissions.revokeRelay(server,epoch); return true;
    }
    /**
     * Reads the binding and revokes it under two separate lock acquisitions; revoke rechecks
     * context and epoch, so it returns false if the binding changed in between, and it throws when
     * called off the server thread.
     */
    public static void release(MinecraftServer server){ Binding binding=get(server); if(binding!=null)revoke(server,binding.context(),binding.epoch()); }
    public static synchronized Binding get(MinecraftServer server){ return ACTIVE.get(server); }
    public record Binding(HostedServerContext context,RelayEpoch epoch){}
}

package net.dornerex.veiled.infrastructure.voice;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

/**
 * Tracks the Minecraft server lifecycle and the voice chat server lifecycle separately. A server is
 * ready once it is the only registered Minecraft server and exactly one voice server has started.
 */
public final class VoiceServerReadiness {
    /**
     * Identity sets count distinct instances separately even if equals would merge them.
     */
    private static final Set<VoicechatServerApi> STARTED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<MinecraftServer> SERVERS = Collections.newSetFromMap(new IdentityHashMap<>());

    private VoiceServerReadiness() {
    }

    public static synchronized void register(MinecraftServer server) {
        SERVERS.add(server);
    }

    public static synchronized void unregister(MinecraftServer server) {
        SERVERS.remove(server);
    }

    public static synchronized void started(VoicechatServerApi api) {
        STARTED.add(api);
    }

    public static synchronized void stopped(VoicechatServerApi api) {
        STARTED.remove(api);
    }

    /**
     * A second registered Minecraft server or a second started voice server makes every server not
     * ready. The started API is not matched to the given server.
     */
    public static synchronized boolean ready(MinecraftServer server) {
        return SERVERS.size() == 1 && SERVERS.contains(server) && STARTED.size() == 1;
    }
}

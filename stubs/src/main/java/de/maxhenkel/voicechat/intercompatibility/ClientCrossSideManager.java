// Stand-in for Simple Voice Chat's side helper (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.intercompatibility;

import de.maxhenkel.voicechat.VoicechatClient;
import net.minecraft.server.MinecraftServer;

/** Decides on the client which of its servers also run a voice server. */
public class ClientCrossSideManager {
    /** A dedicated server always does; a client's own server only when the setting allows. */
    public boolean shouldRunVoiceChatServer(MinecraftServer server) {
        return server.isDedicatedServer() || VoicechatClient.CLIENT_CONFIG.runLocalServer.get();
    }
}

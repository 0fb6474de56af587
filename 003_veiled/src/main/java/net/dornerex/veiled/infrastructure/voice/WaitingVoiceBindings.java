/*
 * When a voice-chat player connects to a hosted server, the voice API is handed to that server's
 * game manager on the server thread. If no manager exists yet, the API is parked per server so it
 * can be picked up later. take hands a parked API over once, and stopped discards it.
 */
package net.dornerex.veiled.infrastructure.voice;

import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class WaitingVoiceBindings {
   /**
    * Keyed by object identity, so each server instance has its own slot, and a later connect
    * overwrites an earlier parked API. Every access locks the map itself.
    */
   private static final Map<MinecraftServer, VoicechatServerApi> PENDING = new IdentityHashMap<>();

   private WaitingVoiceBindings() {
   }

   public static void connected(PlayerConnectedEvent event) {
      if (event.getConnection().getPlayer().getPlayer() instanceof ServerPlayer player) {
         MinecraftServer server = player.level().getServer();
         HostedServerContext context = HostedServerContexts.get(server);
         if (context == null) {
            return;
         }

         VoicechatServerApi api = event.getVoicechat();
         GameManager captured = ServerRuntime.find(server);
         // The room epoch is captured at connect time so the deferred task can tell whether the
         // room changed before it ran; with no manager at connect time it stays null.
         UUID epoch = captured == null ? null : captured.roomEpoch();
         server.execute(() -> {
            // The task runs later, so it re-checks that the same hosting context is still
            // registered and the very same player object is still online.
            if (HostedServerContexts.get(server) == context && server.getPlayerList().getPlayer(player.getUUID()) == player) {
               GameManager manager = ServerRuntime.find(server);
               if (manager == null) {
                  synchronized (PENDING) {
                     PENDING.put(server, api);
                  }
               } else if (epoch != null && !epoch.equals(manager.roomEpoch())) {
                  return;
               } else {
                  manager.bindWaitingVoice(api);
               }
            }
         });
      }
   }

   public static VoicechatServerApi take(MinecraftServer server) {
      synchronized (PENDING) {
         // Removing rather than reading ensures a parked API is handed out at most once.
         return PENDING.remove(server);
      }
   }

   public static void stopped(MinecraftServer server) {
      synchronized (PENDING) {
         PENDING.remove(server);
      }
   }
}

/*
 * Sends hosted map progress to every online player and gives each distinct progress value a new
 * revision. For each player it records which revision reached which connection object. publish is
 * meant to be called repeatedly: it skips players who already hold the current revision on the
 * same connection, resends after a reconnect or a failed send, and forgets players who are no
 * longer online.
 */
package net.dornerex.veiled.server.hosting.map;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.server.presentation.MatchPacketSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Delivers each hosted map progress revision once per player connection,
 * retrying failed deliveries on the next publish.
 */
public final class HostedMapProgressPublisher {
  /**
   * The connection is compared by reference, so a rejoin with a new ServerPlayer object counts as
   * undelivered.
   */
  private record Delivery(ServerPlayer connection, long revision) {}

  private final MinecraftServer server;
  private final Map<UUID, Delivery> deliveries = new HashMap<>();
  private long revision;
  private HostedMapProgressPayload last;

  public HostedMapProgressPublisher(MinecraftServer server) {
    this.server = server;
  }

  public void publish(HostedMapProgressPayload progress, MatchPacketSender packets) {
    // Republishing an equal payload keeps the revision, so players who already have it are
    // skipped.
    if (!progress.equals(last)) {
      last = progress;
      revision++;
    }
    for (var player : server.getPlayerList().getPlayers()) {
      var sent = deliveries.get(player.getUUID());
      if (sent != null && sent.connection() == player && sent.revision() == revision) {
        continue;
      }
      try {
        // Copies every field of the progress payload but replaces its revision with this
        // publisher's counter.
        packets.send(player, new HostedMapProgressPayload(progress.epoch(), revision,
            progress.jobId(), progress.releaseId(), progress.displayName(),
            progress.phase(), progress.received(), progress.expected(),
            progress.cancellable(), progress.error()));
        deliveries.put(player.getUUID(), new Delivery(player, revision));
      } catch (RuntimeException failure) {
        // A failed delivery is not recorded, so the next publish retries it.
        Veiled.LOGGER.debug("Map progress delivery will retry", failure);
      }
    }
    // Removes entries for players who are no longer online, so the map stays bounded and a
    // returning player is sent the progress again.
    deliveries.keySet()
        .removeIf(id -> server.getPlayerList().getPlayer(id) == null);
  }
}

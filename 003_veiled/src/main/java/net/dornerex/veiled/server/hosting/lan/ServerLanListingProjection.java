/*
 * Computes, on the server thread, one LAN listing for either a dedicated server (when there is no
 * hosted context) or a managed hosted room, and keeps it in an atomic reference that any thread
 * can read through snapshot. publish clears the listing whenever the server is stopping, has no
 * port, lacks a ready destination or lacks voice. Otherwise it derives population, route, names,
 * arrival hint and acceptance from the player list, the lobby and the admission load. The stored
 * listing is replaced only when its content differs, and each replacement carries a new revision.
 */
package net.dornerex.veiled.server.hosting.lan;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinReadiness;
import net.dornerex.veiled.hosting.protocol.lan.LanArrivalHint;
import net.dornerex.veiled.hosting.protocol.lan.LanListing;
import net.dornerex.veiled.hosting.protocol.lan.LanPopulation;
import net.dornerex.veiled.hosting.protocol.lan.LanRoute;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.dornerex.veiled.infrastructure.voice.VoiceServerReadiness;
import net.dornerex.veiled.infrastructure.voice.hosting.HostedVoiceEndpoints;
import net.dornerex.veiled.mixin.hosting.HostingCommonConnectionAccess;
import net.dornerex.veiled.server.hosting.HostedAdmissions;
import net.dornerex.veiled.server.hosting.HostedMapAdvertisement;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.lobby.LobbyAvailability;
import net.minecraft.SharedConstants;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Builds one canonical LAN row for the active dedicated-server or managed-room
 * destination.
 */
public final class ServerLanListingProjection {
  private final MinecraftServer server;
  private final Supplier<UUID> roomEpoch;
  /**
   * Public lobby availability; consulted only when no hosted context is present.
   */
  private final Supplier<LobbyAvailability> publicLobby;
  private final BooleanSupplier hostedDestinationReady;
  private final BooleanSupplier stopping;
  private final BooleanSupplier privateMatch;
  private final HostedServerContext hosted;
  /**
   * Null means no listing. It is written by publish and clear and read by snapshot from any
   * thread.
   */
  private final AtomicReference<LanListing> published = new AtomicReference<>();
  /**
   * Only read and incremented inside publish, which runs on the server thread, so it needs no
   * synchronisation.
   */
  private long revision;

  public ServerLanListingProjection(MinecraftServer server,
                                    HostedServerContext hosted,
                                    Supplier<UUID> roomEpoch,
                                    Supplier<LobbyAvailability> publicLobby,
                                    BooleanSupplier hostedDestinationReady,
                                    BooleanSupplier stopping,
                                    BooleanSupplier privateMatch) {
    this.server = server;
    this.hosted = hosted;
    this.roomEpoch = roomEpoch;
    this.publicLobby = publicLobby;
    this.hostedDestinationReady = hostedDestinationReady;
    this.stopping = stopping;
    this.privateMatch = privateMatch;
  }

  /**
   * Returns null after clear or before the first successful publish.
   */
  public LanListing snapshot() {
    return published.get();
  }

  public void clear() {
    published.set(null);
  }

  public void publish() {
    if (!server.isSameThread()) {
      throw new IllegalStateException("LAN projection requires server thread");
    }
    // Without a port nothing is reachable. A dedicated server also needs a motd because the motd
    // becomes the host name.
    if (stopping.getAsBoolean() || server.getPort() <= 0
        || (hosted == null && server.getMotd() == null)) {
      clear();
      return;
    }
    // A non-null public destination is authoritative even while unavailable.
    var lobby = hosted == null ? publicLobby.get() : null;
    // When a lobby is present, its normal-arrival flag decides readiness and the hosted supplier
    // is ignored.
    boolean destinationReady = lobby == null
        ? hostedDestinationReady.getAsBoolean()
        : lobby.normalArrivalAvailable();
    boolean voiceReady = hosted == null
        ? VoiceServerReadiness.ready(server)
        : HostedVoiceEndpoints.get(hosted.session()) != null;
    if (!destinationReady || !voiceReady) {
      clear();
      return;
    }
    // Players whose underlying connection has already dropped are left out of every count below.
    var connected = server.getPlayerList().getPlayers().stream()
        .filter(player -> ((HostingCommonConnectionAccess) player.connection)
            .veiled$connection().isConnected())
        .toList();
    int occupiedAttribution = connected.size();
    int serverLimit = server.getPlayerList().getMaxPlayers();
    // Memory connections among the connected players are added on top of the external entry limit,
    // so in-process players do not use up external slots. For example, serverLimit 8,
    // externalEntryLimit 4 and reserved 1 give capacity min(8, 5) = 5.
    int reserved = (int) connected.stream()
        .filter(player -> ((HostingCommonConnectionAccess) player.connection)
            .veiled$connection().isMemoryConnection())
        .count();
    var load = hosted == null ? null : HostedAdmissions.lanLoad(server);
    int capacity = load == null ? serverLimit : Math.min(serverLimit,
        load.externalEntryLimit() + reserved);
    // Clamped at zero. For example, serverLimit 8, occupied 3, external limit 4 and 2 external
    // entries occupied give min(5, 2) = 2 free.
    int freeExternal = load == null
        ? Math.max(0, serverLimit - occupiedAttribution)
        : Math.max(0, Math.min(
            serverLimit - occupiedAttribution,
            load.externalEntryLimit() - load.occupiedExternalEntries()));
    HostedMapAdvertisement advertisement =
        hosted == null ? null : hosted.advertisement().get();
    // A hosted room without an advertisement has no archive hash to route by, so it is not listed.
    if (hosted != null && advertisement == null) {
      clear();
      return;
    }
    LanRoute route = hosted == null
        ? new LanRoute.Dedicated(roomEpoch.get())
        : new LanRoute.Managed(hosted.session(),
            advertisement.selection().archiveSha256());

    ServerPlayer ownerPlayer =
        hosted == null ? null : server.getPlayerList().getPlayer(hosted.owner());
    // The owner's profile name is used only while the owner is online; otherwise the placeholder
    // "Host" is used before sanitising.
    String hostName = hosted == null
        ? server.getMotd()
        : ownerPlayer == null ? "Host" : ownerPlayer.getGameProfile().name();
    hostName = listingName(hostName, "Server");

    // The fourth flag is true at this point, because a hosted room without an advertisement has
    // already returned.
    JoinReadiness readiness = new JoinReadiness(true, true, true,
        hosted == null || advertisement != null, voiceReady, false, false);
    // destinationReady is already true here, so only a hosted room's lock or an INTERNET_ONLY
    // sharing mode can turn acceptance off.
    boolean accepting = destinationReady
        && (load == null || (!load.locked()
            && hosted.sharingMode() != SharingMode.INTERNET_ONLY));
    // A RECOVERY or UNAVAILABLE lobby destination throws out of publish and leaves the previously
    // published listing in place.
    LanArrivalHint arrival = lobby == null
        ? (privateMatch.getAsBoolean()
            ? LanArrivalHint.PRIVATE_MATCH : LanArrivalHint.WAITING_ROOM)
        : switch (lobby.destination()) {
      case PUBLIC_LOBBY -> LanArrivalHint.PUBLIC_LOBBY;
      case FALLBACK -> LanArrivalHint.SERVER_WAITING;
      case RECOVERY, UNAVAILABLE ->
          throw new IllegalStateException("Destination is not joinable");
    };

    LanListing current = published.get();
    // The candidate is built with the current revision, so the equality check compares only
    // content. After clear, current is null, so even identical content gets a new revision.
    LanListing next = new LanListing(
        route,
        revision,
        hostName,
        hosted == null
            ? Optional.empty()
            : Optional.of(listingName(advertisement.displayName(), "Map")),
        HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name()),
        readiness,
        new LanPopulation(occupiedAttribution, capacity, freeExternal),
        arrival,
        accepting);
    if (!next.equals(current)) {
      // Every change of content gets a new revision.
      revision++;
      // Rebuilt with the incremented revision while reusing every other field of the candidate.
      next = new LanListing(route, revision, hostName, next.mapName(),
          next.compatibility(), readiness, next.population(), arrival, accepting);
      published.set(next);
    }
  }

  /**
   * Drops ISO control characters, keeps whole code points while their UTF-8 size stays within 128
   * bytes, trims, and returns the fallback if nothing is left. For example, 50 three-byte
   * characters keep 42 (126 bytes), because the 43rd would make 129.
   */
  private static String listingName(String value, String fallback) {
    var result = new StringBuilder();
    var bytes = 0;
    for (int offset = 0; offset < value.length();) {
      var point = value.codePointAt(offset);
      offset += Character.charCount(point);
      if (Character.isISOControl(point)) {
        continue;
      }
      // Number of bytes this code point takes in UTF-8.
      var encoded = point <= 0x7F ? 1 : point <= 0x7FF ? 2 : point <= 0xFFFF ? 3 : 4;
      if (bytes + encoded > 128) {
        break;
      }
      result.appendCodePoint(point);
      bytes += encoded;
    }
    var display = result.toString().trim();
    return display.isEmpty() ? fallback : display;
  }
}

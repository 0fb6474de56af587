/*
 * Supplies the voice chat server with its own UDP socket for the hosted session and records the
 * address each opened socket can be reached at. starting builds and registers a Socket, closing an
 * earlier one for the session. Socket.open binds and publishes the endpoint only while that socket
 * is still registered. close(SessionKey) retires a session so later starts receive an
 * already-closed socket, and stopped prunes closed sockets. The maps and sets are guarded by the
 * class monitor.
 */
package net.dornerex.veiled.infrastructure.voice.hosting;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.dornerex.veiled.server.hosting.HostedServerContext;
import net.dornerex.veiled.server.hosting.HostedServerContexts;

public final class HostedVoiceEndpoints {
   /**
    * Reachable address per session, written by Socket.open and cleared whenever its socket is
    * unregistered.
    */
   private static final Map<SessionKey, InetSocketAddress> ENDPOINTS = new HashMap<>();
   /**
    * At most one registered socket per session; only the registered socket may publish an
    * endpoint.
    */
   private static final Map<SessionKey, HostedVoiceEndpoints.Socket> SOCKETS = new HashMap<>();

   private HostedVoiceEndpoints() {
   }

   public static synchronized InetSocketAddress get(SessionKey sessionKey) {
      return ENDPOINTS.get(sessionKey);
   }

   /**
    * Sessions with a replacement underway, so a second concurrent start for the same session fails
    * instead of racing.
    */
   private static final Set<SessionKey> REPLACING = new HashSet<>();
   /**
    * Sessions closed through close(SessionKey); nothing in this class removes entries.
    */
   private static final Set<SessionKey> RETIRED = new HashSet<>();

   public static void starting(VoicechatServerStartingEvent event) {
      HostedServerContext context = HostedServerContexts.onlyHosted();
      if (context == null) {
         return;
      }

      if (event.getSocketImplementation() != null) {
         throw new IllegalStateException("Managed hosting cannot replace another voice socket plugin");
      }

      // Defaults to 1024 when unset; a value of 0 or 1200 is rejected.
      int mtu = event.getVoicechat().getServerConfig().getInt("mtu_size", 1_024);
      if (mtu <= 0 || mtu > 1_024) {
         throw new IllegalStateException("Private hosting requires an SVC Opus MTU of at most 1024 bytes");
      }

      HostedVoiceEndpoints.Socket previous;
      synchronized (HostedVoiceEndpoints.class) {
         // A retired session still gets a socket, but it is closed, so its open throws.
         if (RETIRED.contains(context.session())) {
            HostedVoiceEndpoints.Socket retired = new HostedVoiceEndpoints.Socket(context);
            retired.close();
            event.setSocketImplementation(retired);
            return;
         }
         // add returns false when the session is already being replaced.
         if (!REPLACING.add(context.session())) {
            throw new IllegalStateException("Managed voice socket replacement is already in progress");
         }
         previous = SOCKETS.get(context.session());
      }

      try {
         // Closed outside the lock; Socket.close unregisters itself, freeing the slot for
         // putIfAbsent below.
         if (previous != null) {
            previous.close();
         }

         HostedVoiceEndpoints.Socket replacement = new HostedVoiceEndpoints.Socket(context);
         synchronized (HostedVoiceEndpoints.class) {
            // If the session was retired, the hosted context changed, or another socket took the
            // slot while unlocked, the replacement is marked closed without registering, so its
            // open will throw.
            if (RETIRED.contains(context.session()) || HostedServerContexts.onlyHosted() != context) {
               replacement.closed = true;
            } else if (SOCKETS.putIfAbsent(context.session(), replacement) != null) {
               replacement.closed = true;
            }
         }

         try {
            event.setSocketImplementation(replacement);
         } catch (RuntimeException | Error failure) {
            // Closing unregisters the failed replacement before the failure propagates.
            replacement.close();
            throw failure;
         }
      } finally {
         synchronized (HostedVoiceEndpoints.class) {
            // Always releases the replacement guard, even when a step above threw.
            REPLACING.remove(context.session());
         }
      }
   }

   public static void stopped(VoicechatServerStoppedEvent event) {
      synchronized (HostedVoiceEndpoints.class) {
         // Open sockets stay; closed ones are removed together with their published endpoints.
         SOCKETS.entrySet().removeIf(entry -> {
            if (!entry.getValue().isClosed()) {
               return false;
            } else {
               ENDPOINTS.remove(entry.getKey());
               return true;
            }
         });
      }
   }

   public static void close(SessionKey sessionKey) {
      HostedVoiceEndpoints.Socket socket;
      synchronized (HostedVoiceEndpoints.class) {
         // Marking retired first means a concurrent starting call sees the retirement before the
         // socket disappears.
         RETIRED.add(sessionKey);
         socket = SOCKETS.remove(sessionKey);
         ENDPOINTS.remove(sessionKey);
      }
      if (socket != null) {
         socket.close();
      }
   }

   private static final class Socket implements VoicechatSocket {
      private final HostedServerContext context;
      private volatile DatagramSocket socket;
      private volatile boolean closed;
      /**
       * One byte larger than the biggest IPv4 UDP payload, 65507, so a completely filled buffer
       * reveals truncation.
       */
      private final byte[] receiveBuffer = new byte[65508];

      Socket(HostedServerContext context) {
         this.context = context;
      }

      @Override
      public synchronized void open(int port, String bindAddress) throws Exception {
         if (this.closed || this.socket != null) {
            throw new SocketException("Voice socket cannot reopen");
         }
         // INTERNET_ONLY binds loopback. Otherwise the configured address is used, or null (the
         // wildcard) when it is blank or "*".
         InetAddress address = this.context.sharingMode() == SharingMode.INTERNET_ONLY
            ? InetAddress.getLoopbackAddress()
            : bindAddress != null && !bindAddress.isBlank() && !bindAddress.equals("*")
               ? InetAddress.getByName(bindAddress)
               : null;
         DatagramSocket candidate = new DatagramSocket(new InetSocketAddress(address, port));
         this.socket = candidate;
         InetAddress reachable = address != null && !address.isAnyLocalAddress() ? address : InetAddress.getLoopbackAddress();
         synchronized (HostedVoiceEndpoints.class) {
            // Checked after binding: if this socket was replaced or retired meanwhile, it unbinds
            // and fails rather than publishing an endpoint.
            if (SOCKETS.get(this.context.session()) != this) {
               candidate.close();
               this.socket = null;
               throw new SocketException("Voice socket ownership changed during open");
            }
            ENDPOINTS.put(this.context.session(), new InetSocketAddress(reachable, candidate.getLocalPort()));
         }
      }

      public RawUdpPacket read() throws Exception {
         // Datagrams that filled the whole buffer may be truncated and are skipped.
         while (true) {
            DatagramPacket packet = new DatagramPacket(this.receiveBuffer, this.receiveBuffer.length);
            this.socket.receive(packet);
            if (packet.getLength() <= 65507) {
               // Copied out because the receive buffer is reused by the next read.
               return new OwnedUdpPacket(
                  Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength()),
                  packet.getSocketAddress()
               );
            }
         }
      }

      public void send(byte[] data, SocketAddress address) throws Exception {
         this.socket.send(new DatagramPacket(data, data.length, address));
      }

      public int getLocalPort() {
         DatagramSocket active = this.socket;
         // -1 before open or after an open that failed.
         return active == null ? -1 : active.getLocalPort();
      }

      public boolean isClosed() {
         DatagramSocket active = this.socket;
         return this.closed || active != null && active.isClosed();
      }

      /**
       * Setting closed first makes repeat calls return early. remove(key, this) unregisters only
       * this instance, so closing a stale socket cannot erase its successor's endpoint.
       */
      public synchronized void close() {
         if (this.closed) {
            return;
         }
         this.closed = true;
         synchronized (HostedVoiceEndpoints.class) {
            if (SOCKETS.remove(this.context.session(), this)) {
               ENDPOINTS.remove(this.context.session());
            }
         }
         if (this.socket != null) {
            this.socket.close();
         }
      }
   }
}

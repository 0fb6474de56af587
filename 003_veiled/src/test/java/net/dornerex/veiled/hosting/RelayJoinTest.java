/*
 * Plays both ends of a relayed room in one test on loopback ports. The host side sends its control
 * requests, a guest looks the room up by its code and joins through GuestAttempt, and when the
 * relay sends the host its open event the host attaches a data connection and a voice endpoint.
 * Bytes written to the guest's local game endpoint must reach the host's data socket and come
 * back. Voice datagrams from the guest's relay socket must reach a UDP socket acting as the host's
 * voice server and return marked with the address the guest sent to.
 */
package net.dornerex.veiled.hosting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import net.dornerex.veiled.client.hosting.GuestAttempt;
import net.dornerex.veiled.client.hosting.RelayDirectoryClient;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.admission.JoinRoute;
import net.dornerex.veiled.hosting.protocol.admission.TicketPurpose;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.voice.VoiceGrant;
import net.dornerex.veiled.hosting.relay.PeerVoiceEndpoint;
import net.dornerex.veiled.hosting.relay.RelayReservation;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.dornerex.veiled.hosting.transport.TcpClient;
import org.junit.jupiter.api.Test;
import standin.relay.RelayStandIn;

/**
 * A private room over the relay stand-in on this machine: the host reserves, advertises and opens
 * the room as HostController and RelayHostAgent do, a guest resolves the join code and joins
 * through GuestAttempt, the host is told by OPEN_HOST, and game bytes and voice cross the relay.
 */
class RelayJoinTest {
    /**
     * A 64-character hex digest sent with the room's details.
     */
    private static final String DIGEST = "ab".repeat(32);

    @Test
    void guestJoinsHostedRoomByCode() throws Exception {
        // Resources close in reverse order: owned first, then the voice socket, then the relay.
        try (var relay = new RelayStandIn(0, 0, 0); var voiceServer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
                var owned = new OwnedResources()) {
            // The relay host and its three ports come from the local relay; the other arguments
            // are passed as they are.
            var config = new HostingConfiguration("play.invalid", "127.0.0.1", relay.controlPort(), relay.dataPort(),
                    relay.voicePort(), null, false, false);
            // Completed with the frame the relay sends the host when a guest opens the room; the
            // second handler does nothing.
            var opened = new CompletableFuture<RelayFrame>();
            var host = owned.own(new RelayReservation(config, "Host", "Manor", DIGEST));
            host.handlers(opened::complete, () -> { });
            var control = host.control();
            // Each control request names its request kind and the reply kind it expects, and each
            // body starts with the reservation's session.
            control.request(15, 21, out -> { HostingProtocol.session(out, host.session()); out.writeBoolean(false); });
            // After the session come a long of 1, the map name with a limit of 128 and the digest
            // with a limit of 64.
            control.request(22, 23, out -> {
                HostingProtocol.session(out, host.session());
                out.writeLong(1);
                HostingProtocol.text(out, "Manor", 128);
                HostingProtocol.text(out, DIGEST, 64);
            });
            // The reply echoes the session and carries the four-character code the reservation
            // already holds.
            var created = control.request(1, 2, out -> HostingProtocol.session(out, host.session())).input();
            assertEquals(host.session(), HostingProtocol.session(created));
            assertEquals(host.code().value(), HostingProtocol.text(created, 4));
            // The same request as the first, now with true; the lookup below then reports the room
            // as accepting players.
            control.request(15, 21, out -> { HostingProtocol.session(out, host.session()); out.writeBoolean(true); });

            // The guest resolves the code through the relay and sees the host's session, the map
            // name and the open state.
            var found = RelayDirectoryClient.lookup(config, host.code()).orElseThrow();
            assertEquals(host.session(), found.key());
            assertEquals("Manor", found.mapDisplayName());
            assertTrue(found.acceptingPlayers());

            // The host's half of RelayHostAgent.open: voice endpoint, then ATTACH with its ticket.
            var hostData = opened.thenApplyAsync(event -> {
                try {
                    var in = event.input();
                    assertEquals(host.session(), HostingProtocol.session(in));
                    // The next field is a UUID; it is read only to reach the ticket.
                    HostingProtocol.uuid(in);
                    // The 43-character ticket is sent back below to attach the host's data
                    // connection.
                    var ticket = HostingProtocol.text(in, 43);
                    // Forwards voice between the relay's voice port and the host's voice server
                    // socket, using the grant read from the frame.
                    owned.own(new PeerVoiceEndpoint(VoiceGrant.read(in), new InetSocketAddress("127.0.0.1", relay.voicePort()),
                            (InetSocketAddress) voiceServer.getLocalSocketAddress()));
                    var data = TcpClient.connect("127.0.0.1", relay.dataPort(), false, owned);
                    // Frame kind 7 carries the attach purpose as one byte, then the ticket; the
                    // relay must answer with kind 9 before the socket is used for game bytes.
                    HostingProtocol.writeFrame(data.getOutputStream(), 7, HostingProtocol.encode(out -> {
                        out.writeByte(TicketPurpose.HOST_GAME_ATTACH.ordinal());
                        HostingProtocol.text(out, ticket, 43);
                    }));
                    assertEquals(9, HostingProtocol.readFrame(data.getInputStream()).kind());
                    return data;
                } catch (Exception failure) {
                    // Checked exceptions are wrapped because the lambda cannot throw them; they
                    // surface from hostData.get.
                    throw new IllegalStateException(failure);
                }
            });
            try (var guest = new GuestAttempt(found, JoinRoute.RELAY)) {
                guest.openRelay(config, host.code());
                // Waits up to 10 seconds for the host side to attach.
                var game = hostData.get(10, TimeUnit.SECONDS);
                // The game connection stays open: its end closes the whole attempt, voice included.
                var client = owned.own(new Socket());
                // guest.endpoint() is the local address a game client connects to; the socket is
                // owned, so it closes with the test.
                client.connect(guest.endpoint(), 5_000);
                client.getOutputStream().write("login".getBytes());
                // readNBytes(5) blocks until all five bytes arrive, so a partial delivery cannot
                // pass.
                assertArrayEquals("login".getBytes(), game.getInputStream().readNBytes(5));
                game.getOutputStream().write("world".getBytes());
                assertArrayEquals("world".getBytes(), client.getInputStream().readNBytes(5));

                var voice = voiceSocket(guest);
                // The destination written into the guest's datagram; the reply must come back
                // reporting this same address.
                var serverAddress = new InetSocketAddress("127.0.0.1", 24454);
                var packet = new DatagramPacket(new byte[1500], 1500);
                // The short timeout turns receive into a poll so the loop can send again.
                voiceServer.setSoTimeout(100);
                // Sends again every 100 ms until a datagram arrives or 10 seconds pass, since UDP
                // does not resend a lost datagram itself.
                for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); ; ) {
                    voice.send("talk".getBytes(), serverAddress);
                    try {
                        voiceServer.receive(packet);
                        break;
                    } catch (SocketTimeoutException notYet) {
                        assertTrue(System.nanoTime() < end, "guest voice never reached the host's voice server");
                    }
                }
                assertEquals("talk", new String(packet.getData(), 0, packet.getLength()));
                // The read runs on another thread because it blocks until a datagram arrives.
                var heard = CompletableFuture.supplyAsync(() -> {
                    try {
                        return voice.read();
                    } catch (Exception failure) {
                        throw new IllegalStateException(failure);
                    }
                });
                Thread.sleep(100);
                // The reply goes to whatever address the received datagram came from.
                voiceServer.send(new DatagramPacket("back".getBytes(), 4, packet.getSocketAddress()));
                var reply = heard.get(10, TimeUnit.SECONDS);
                // getData() must hold exactly the four bytes, so read returns a buffer sized to
                // the payload.
                assertEquals("back", new String(reply.getData()));
                // To the guest, the reply looks as if it came from the address it sent to.
                assertEquals(serverAddress, reply.getSocketAddress());
            }
        }
    }

    /** The relay voice socket GuestAttempt installs when the voice client initializes. */
    private static ClientVoicechatSocket voiceSocket(GuestAttempt guest) throws Exception {
        // The one-element array lets the anonymous event keep the socket GuestAttempt sets on it.
        var socket = new ClientVoicechatSocket[1];
        // Only the get and set calls carry state; the event's other members do nothing or return
        // null.
        guest.initializing(new ClientVoicechatInitializationEvent() {
            @Override public ClientVoicechatSocket getSocketImplementation() { return socket[0]; }
            @Override public void setSocketImplementation(ClientVoicechatSocket value) { socket[0] = value; }
            @Override public VoicechatClientApi getVoicechat() { return null; }
            @Override public boolean isCancellable() { return false; }
            @Override public void cancel() { }
            @Override public boolean isCancelled() { return false; }
        });
        // The socket is opened before use, as the voice client does after initialization.
        socket[0].open();
        return socket[0];
    }
}

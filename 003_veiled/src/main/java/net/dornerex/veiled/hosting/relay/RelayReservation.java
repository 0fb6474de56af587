/*
 * Opens a relay control connection, introduces itself as a host, and reserves a room by sending a
 * game-version compatibility value, a name, a map and a digest; it keeps the returned session key
 * and join code. Relay events and the connection's stop go through two replaceable handlers, so an
 * owner can attach later through handlers(), and close() closes the control and runs the stop
 * handler once.
 */
package net.dornerex.veiled.hosting.relay;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.dornerex.veiled.hosting.HostingConfiguration;
import net.dornerex.veiled.hosting.protocol.HostingProtocol;
import net.dornerex.veiled.hosting.protocol.relay.RelayFrame;
import net.dornerex.veiled.hosting.protocol.relay.RelayMessages;
import net.dornerex.veiled.hosting.protocol.session.JoinCode;
import net.dornerex.veiled.hosting.protocol.session.SessionKey;
import net.dornerex.veiled.hosting.transport.OwnedResources;
import net.minecraft.SharedConstants;

/** Control session with the relay that reserves a session and join code for one host. */
public final class RelayReservation implements AutoCloseable {
    private final RelayControl control;
    private final SessionKey session;
    private final JoinCode code;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Read on every event, so handlers() can replace it after construction.
     */
    private volatile Consumer<RelayFrame> events = event -> {};
    /**
     * Swapped for a no-op whenever it runs, so each installed handler runs at most once.
     */
    private volatile Runnable stopped = () -> {};

    public RelayReservation(HostingConfiguration config, String name, String map, String digest)
            throws IOException, InterruptedException {
        this(config, name, map, digest, new OwnedResources());
    }

    public RelayReservation(HostingConfiguration config, String name, String map, String digest,
            OwnedResources resources) throws IOException, InterruptedException {
        if (!config.relayConfigured()) {
            throw new IOException("Relay service is not configured");
        }
        // The event lambda reads events at call time instead of capturing the current handler; the
        // stop callback closes this reservation.
        this.control = new RelayControl(config.relayHost(), config.relayControlPort(), config.relayTls(),
                resources, event -> events.accept(event), this::close);
        try {
            control.send(RelayMessages.HOST,
                    body -> HostingProtocol.text(body, "veiled-relay-v4", 128));
            RelayFrame response = control.request(RelayMessages.RESERVE, RelayMessages.CREATED, body -> {
                HostingProtocol.compatibility(body,
                        HostingProtocol.compatibility(SharedConstants.getCurrentVersion().name()));
                HostingProtocol.text(body, name, 128);
                HostingProtocol.text(body, map, 128);
                HostingProtocol.text(body, digest, 64);
            });
            DataInputStream body = response.input();
            session = HostingProtocol.session(body);
            code = JoinCode.parse(HostingProtocol.text(body, JoinCode.LENGTH));
            HostingProtocol.end(body);
        } catch (IOException | InterruptedException | RuntimeException failure) {
            close();
            throw failure;
        }
    }

    public SessionKey session() {
        return session;
    }

    public JoinCode code() {
        return code;
    }

    public RelayControl control() {
        return control;
    }

    public boolean closed() {
        return closed.get();
    }

    public void handlers(java.util.function.Consumer<RelayFrame> events, Runnable stopped) {
        this.events = events;
        synchronized (this) {
            this.stopped = stopped;
        }
        // A handler installed after closing runs at once, so a late owner still learns that the
        // reservation stopped.
        if (closed.get()) {
            runStopped();
        }
    }

    /**
     * Swaps the handler under the monitor but runs it outside, so when close() and handlers() race
     * it still runs only once.
     */
    private void runStopped() {
        Runnable handler;
        synchronized (this) {
            handler = stopped;
            stopped = () -> {};
        }
        handler.run();
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            // The null check covers close() being reached before the control field is assigned.
            if (control != null) {
                control.close();
            }
            runStopped();
        }
    }
}

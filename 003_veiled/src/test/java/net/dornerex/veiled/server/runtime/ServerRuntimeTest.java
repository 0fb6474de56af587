package net.dornerex.veiled.server.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.dornerex.veiled.HostRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's event hooks followed from the start: configuration gate, join and leave, respawn, reload, shutdown. */
class ServerRuntimeTest {
    @TempDir
    static Path dir;
    static String printed;
    static String log;

    @BeforeAll
    static void run() throws Exception {
        printed = HostRun.server(dir, "join old without veiled:spatial_protocol", "join edge without veiled:spatial_boundary_protocol",
                "join plain without veiled:", "join bob", "tick 5", "/veiled participants", "/veiled player voice mute @p", "/veiled player voice mute @a",
                "/kill bob", "/reload", "tick 2", "leave bob", "tick 5", "/veiled participants");
        log = Files.readString(dir.resolve("log.txt"));
    }

    /** N01/R01: a client lacking a protocol channel is dropped in configuration with the reason. */
    @Test
    void refusesClientsWithoutTheProtocolChannels() {
        assertTrue(printed.contains("[old] disconnected: Your Veiled version is not compatible with this server (spatial audio)."), printed);
        assertTrue(printed.contains("[edge] disconnected: Your Veiled version is not compatible with this server (boundaries)."), printed);
        assertTrue(printed.contains("[plain] disconnected: Your Veiled version is not compatible with this server."), printed);
        assertFalse(printed.contains("[host] old joined") || printed.contains("[host] edge joined") || printed.contains("[host] plain joined"), printed);
        assertTrue(printed.contains("[host] bob joined"), printed);
    }

    /** R04/R06: the manager built at start sees the join and the disconnect. */
    @Test
    void tracksJoinAndDisconnect() {
        int online = printed.indexOf("[console] bob - online"), left = printed.indexOf("[bob] disconnected");
        assertTrue(online >= 0 && online < left && !printed.substring(left).contains("bob - online"), printed);
    }

    /** R07/R08: the vanilla kill respawns bob (the hook finds him restricted in waiting) and reload reloads. */
    @Test
    void hearsTheRespawnAndTheReload() {
        assertTrue(log.contains("Restricted Veiled player bob unexpectedly respawned"), log);
        assertTrue(printed.contains("[console] Killed bob\n[console] Reloading!"), printed);
    }

    /** C14: a player argument takes the nearest player and refuses every player where it wants one. */
    @Test
    void playerSelectors() {
        assertTrue(printed.contains("[console] bob muted.\n[console] Only one player is allowed"), printed);
    }

    /** R09: both shutdown passes run (stopping, then the final one when stopped) and every step settles. */
    @Test
    void settlesShutdown() {
        assertTrue(log.split("INFO veiled - Veiled server shutdown outcomes", -1).length == 3, log);
        assertFalse(log.contains("WARN veiled - Veiled server shutdown outcomes") || log.contains("retained save ownership"), log);
    }
}

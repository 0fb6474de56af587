/*
 * Publishes a routing snapshot for one server id in which bob and amy wait in a room with its own
 * group id, then checks through VoiceServer which groups may be created and joined and who hears
 * bob. publish must run before any group call, since it loads the plugins and registers the
 * routing. remove clears that registration after each test so the next one starts without it. A
 * null room epoch publishes the snapshot with no room, and then group creation is not restricted.
 */
package net.dornerex.veiled.infrastructure.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.server.VoiceServer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * X01: with a hosted room's routing published, the plugin (loaded from the voicechat entrypoint)
 * keeps voice groups to the room's own group, made without a player and joined only by waiting
 * players; group audio then reaches the other waiting member.
 */
class WaitingVoiceGroupTest {
    /**
     * The ids are random for each test instance, so each test publishes its own server and group.
     */
    final UUID server = UUID.randomUUID(), group = UUID.randomUUID();
    final UUID bob = UUID.randomUUID(), amy = UUID.randomUUID(), eve = UUID.randomUUID();
    /**
     * Plain strings serve as the player objects that key the endpoints and that the connections
     * return.
     */
    final Object bobPlayer = "bob", amyPlayer = "amy", evePlayer = "eve";
    final VoiceServer voice = new VoiceServer();

    void publish(UUID epoch) {
        // Loads the plugin so that its events take part in the VoiceServer calls below.
        PluginManager.INSTANCE.loadPlugins();
        var endpoints = Map.<Object, SpatialVoiceSnapshot.Endpoint>of(bobPlayer, endpoint(bob), amyPlayer, endpoint(amy), evePlayer, endpoint(eve));
        // Only bob and amy are in the room's waiting set; eve has an endpoint but is not waiting.
        VeiledVoiceRouting.publish(server, new SpatialVoiceSnapshot(server, endpoints, Map.of(), Set.of(),
                new RoomVoiceRoutingSnapshot(epoch, group, Set.of(bob, amy), Set.of(), false, voice)));
        // Each connection's supplier returns the same object that keys that player's endpoint.
        voice.connect(bob, () -> bobPlayer);
        voice.connect(amy, () -> amyPlayer);
        voice.connect(eve, () -> evePlayer);
    }

    static SpatialVoiceSnapshot.Endpoint endpoint(UUID player) {
        // Each endpoint gets a fresh random second id, status UNMANAGED and role PARTICIPANT.
        return new SpatialVoiceSnapshot.Endpoint(player, UUID.randomUUID(), null, 1, SpatialVoiceSnapshot.Status.UNMANAGED,
                SpatialVoiceSnapshot.Role.PARTICIPANT);
    }

    Group build(VoiceServer api, UUID id) {
        // Returns null when the group is refused, which the tests check.
        return api.groupBuilder().setId(id).setName("Veiled waiting").setType(Group.Type.ISOLATED).setPersistent(true).build();
    }

    @AfterEach
    void remove() {
        // Routing is published by server id, so it must be removed or it stays in place for later
        // tests.
        VeiledVoiceRouting.remove(server);
    }

    @Test
    void roomKeepsGroupsToItsOwnGroupAndWaitingPlayers() {
        publish(UUID.randomUUID());
        // A group with any id other than the room's is refused.
        assertNull(build(voice, UUID.randomUUID()), "another group id");
        // A player may not make a group of their own.
        assertNull(voice.createGroup(eve, "own"), "a player's own group");
        Group room = build(voice, group);
        assertNotNull(room);
        // eve's setGroup is refused because she is not in the waiting set.
        for (UUID player : List.of(bob, amy, eve)) voice.getConnectionOf(player).setGroup(room);
        assertEquals(room, voice.getConnectionOf(bob).getGroup());
        assertNull(voice.getConnectionOf(eve).getGroup(), "eve is not waiting");
        // Bob's audio reaches only amy, the other waiting member of the group.
        assertEquals(List.of(amy), voice.speak(bob, false));
    }

    @Test
    void withoutRoomEpochGroupsAreLeftToVoiceChat() {
        publish(null);
        // With no room epoch, both kinds of group are allowed again.
        assertNotNull(voice.createGroup(eve, "own"));
        assertNotNull(build(voice, UUID.randomUUID()));
    }
}

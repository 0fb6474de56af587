// Stand-in for Simple Voice Chat's voice server (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import de.maxhenkel.voicechat.api.ConfigAccessor;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlayer;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.VoiceDistanceEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;
import de.maxhenkel.voicechat.plugins.BaseEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.common.GroupSoundPacket;
import de.maxhenkel.voicechat.voice.common.PlayerSoundPacket;
import de.maxhenkel.voicechat.voice.common.SoundPacket;
import net.minecraft.world.entity.Entity;

/**
 * The voice server of one game server: its settings, its groups and the voice connection of each
 * player. Starting lets plugins supply the socket; group creation and joins go through the plugin
 * events, which may refuse them. A spoken packet carries a generated 20 ms tone (16-bit samples,
 * not encoded); it passes the plugin events on its way to the players it reaches, and each
 * delivery goes to the delivery sink (where a client of this process picks up its own).
 */
public final class VoiceServer implements VoicechatServerApi {
    private final Map<String, Integer> settings = new ConcurrentHashMap<>();
    private final Map<UUID, GroupImpl> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private volatile VoicechatSocket socket;
    private volatile BiConsumer<UUID, SoundPacket<?>> delivery = (receiver, packet) -> { };
    private long sequence;

    public void start() throws Exception {
        var starting = new Starting();
        PluginManager.INSTANCE.dispatch(starting);
        socket = starting.socket;
        // With no socket from a plugin, none is opened here, unlike Simple Voice Chat, which then
        // uses its own UDP socket.
        if (socket != null) {
            socket.open(settings.getOrDefault("port", 24454), "");
        }
        PluginManager.INSTANCE.dispatch(new Started());
    }

    public void stop() {
        if (socket != null) {
            socket.close();
        }
        connections.clear();
        groups.clear();
        PluginManager.INSTANCE.dispatch(new Stopped());
    }

    /** Where delivered audio goes: the receiving player's id and the packet (proximity or group audio). */
    public void onDelivery(BiConsumer<UUID, SoundPacket<?>> delivery) {
        this.delivery = delivery;
    }

    /** A player's voice client connected; the player object is the game's own current player, fetched for each packet. */
    public VoicechatConnection connect(UUID playerId, Supplier<?> player) {
        Connection connection = new Connection(new Player(playerId, player));
        connections.put(playerId, connection);
        PluginManager.INSTANCE.dispatch(new Connected(connection));
        return connection;
    }

    /**
     * A player's microphone packet: plugins may drop it, then members of the speaker's group get it
     * as group audio and, unless the group is isolated, players outside isolated groups within the
     * voice distance ("voice_distance", default 48 blocks, half when whispering; plugins may change
     * it) get it as proximity audio. Each delivery asks the plugins again; returns who got it.
     */
    public List<UUID> speak(UUID playerId, boolean whispering) {
        Connection from = connections.get(playerId);
        List<UUID> heard = new ArrayList<>();
        MicrophonePacket packet = () -> whispering;
        if (from == null || !PluginManager.INSTANCE.dispatch(new Microphone(from, packet))) {
            return heard;
        }
        int range = settings.getOrDefault("voice_distance", 48);
        Distance distance = new Distance(from, packet, whispering ? range / 2F : range);
        PluginManager.INSTANCE.dispatch(distance);
        // Every packet carries the same raw little-endian tone, unlike Simple Voice Chat, which
        // relays the speaker's Opus-encoded microphone data.
        byte[] audio = new byte[960 * 2];
        for (int sample = 0; sample < 960; sample++) {
            short value = (short) (Math.sin(2 * Math.PI * 440 * sample / 48000.0) * 8000);
            audio[2 * sample] = (byte) value;
            audio[2 * sample + 1] = (byte) (value >> 8);
        }
        long number = sequence++;
        for (Connection to : connections.values()) {
            if (to == from) {
                continue;
            }
            boolean member = from.group != null && to.group == from.group;
            boolean near = !isolated(from.group) && !isolated(to.group)
                    && from.player.getPlayer() instanceof Entity speaker && to.player.getPlayer() instanceof Entity listener
                    && speaker.level() == listener.level() && speaker.distanceToSqr(listener) <= distance.distance * distance.distance;
            if (member && PluginManager.INSTANCE.dispatch(new GroupSound(from, to))) {
                heard.add(to.player.getUuid());
                delivery.accept(to.player.getUuid(), new GroupSoundPacket(playerId, playerId, audio, number, null));
            } else if (!member && near && PluginManager.INSTANCE.dispatch(new ProximitySound(from, to))) {
                heard.add(to.player.getUuid());
                delivery.accept(to.player.getUuid(), new PlayerSoundPacket(playerId, playerId, audio, number, distance.distance, null));
            }
        }
        return heard;
    }

    /** A player creates a group of their own and joins it; null when a plugin refuses either. */
    public Group createGroup(UUID playerId, String name) {
        Connection creator = connections.get(playerId);
        GroupImpl group = new GroupImpl(UUID.randomUUID(), name, Group.Type.NORMAL, false, false);
        if (creator == null || !PluginManager.INSTANCE.dispatch(new Created(group, creator))) {
            return null;
        }
        groups.put(group.getId(), group);
        creator.setGroup(group);
        return creator.group == group ? group : null;
    }

    /** The name of the group the player's voice connection is in, or null for none. */
    public String groupName(UUID playerId) {
        Connection connection = connections.get(playerId);
        return connection != null && connection.group instanceof GroupImpl group ? group.name() : null;
    }

    private static boolean isolated(Group group) {
        return group instanceof GroupImpl impl && impl.type() == Group.Type.ISOLATED;
    }

    public void disconnect(UUID playerId) {
        // Plugins get no disconnect event here, unlike Simple Voice Chat, which dispatches
        // PlayerDisconnectedEvent.
        Connection connection = connections.remove(playerId);
        if (connection != null) {
            connection.connected = false;
        }
    }

    @Override
    public ConfigAccessor getServerConfig() {
        // Lookups read only the settings map, which this class never fills, so each returns the
        // caller's default (as do the port and voice distance lookups above), unlike Simple Voice
        // Chat, which reads its server config.
        return (key, defaultValue) -> settings.getOrDefault(key, defaultValue);
    }

    @Override
    public Group getGroup(UUID groupId) {
        return groups.get(groupId);
    }

    @Override
    public Group.Builder groupBuilder() {
        return new Builder();
    }

    @Override
    public boolean removeGroup(UUID groupId) {
        GroupImpl group = groups.get(groupId);
        if (group == null || connections.values().stream().anyMatch(connection -> connection.group == group)) {
            return false;
        }
        return groups.remove(groupId, group);
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerId) {
        return connections.get(playerId);
    }

    private record Player(UUID getUuid, Supplier<?> current) implements VoicechatPlayer {
        @Override
        public Object getPlayer() {
            return current.get();
        }
    }

    private record GroupImpl(UUID getId, String name, Group.Type type, boolean hidden, boolean persistent)
            implements Group {
    }

    private final class Builder implements Group.Builder {
        private UUID id = UUID.randomUUID();
        private String name = "";
        private Group.Type type = Group.Type.NORMAL;
        private boolean hidden;
        private boolean persistent;

        @Override
        public Group.Builder setId(UUID id) {
            this.id = Objects.requireNonNull(id);
            return this;
        }

        @Override
        public Group.Builder setName(String name) {
            this.name = name;
            return this;
        }

        @Override
        public Group.Builder setType(Group.Type type) {
            this.type = type;
            return this;
        }

        @Override
        public Group.Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        @Override
        public Group.Builder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /** Creates the group unless a plugin refuses it; then null. */
        @Override
        public Group build() {
            GroupImpl group = new GroupImpl(id, name, type, hidden, persistent);
            if (!PluginManager.INSTANCE.dispatch(new Created(group))) {
                return null;
            }
            groups.put(id, group);
            return group;
        }
    }

    private final class Connection implements VoicechatConnection {
        private final VoicechatPlayer player;
        private volatile boolean connected = true;
        private volatile Group group;

        Connection(VoicechatPlayer player) {
            this.player = player;
        }

        @Override
        public VoicechatPlayer getPlayer() {
            return player;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public Group getGroup() {
            return group;
        }

        /** Joining an existing group asks the plugins first; null leaves the current group. */
        @Override
        public void setGroup(Group target) {
            // Leaving a group fires no event here, unlike Simple Voice Chat, which dispatches
            // LeaveGroupEvent to plugins.
            if (target == null) {
                group = null;
                return;
            }
            Group known = groups.get(target.getId());
            if (known != null && PluginManager.INSTANCE.dispatch(new Joining(known, this))) {
                group = known;
            }
        }
    }

    private abstract class ServerEventBase extends BaseEvent {
        ServerEventBase(boolean cancellable) {
            super(cancellable);
        }

        public VoicechatServerApi getVoicechat() {
            return VoiceServer.this;
        }
    }

    private final class Started extends ServerEventBase implements VoicechatServerStartedEvent {
        Started() {
            super(false);
        }
    }

    private final class Stopped extends ServerEventBase implements VoicechatServerStoppedEvent {
        Stopped() {
            super(false);
        }
    }

    private final class Starting extends ServerEventBase implements VoicechatServerStartingEvent {
        private VoicechatSocket socket;

        Starting() {
            super(false);
        }

        @Override
        public VoicechatSocket getSocketImplementation() {
            return socket;
        }

        @Override
        public void setSocketImplementation(VoicechatSocket socket) {
            this.socket = socket;
        }
    }

    private final class Connected extends ServerEventBase implements PlayerConnectedEvent {
        private final VoicechatConnection connection;

        Connected(VoicechatConnection connection) {
            super(false);
            this.connection = connection;
        }

        @Override
        public VoicechatConnection getConnection() {
            return connection;
        }
    }

    private abstract class GroupChange extends ServerEventBase {
        private final Group group;
        private final VoicechatConnection connection;

        GroupChange(Group group, VoicechatConnection connection) {
            super(true);
            this.group = group;
            this.connection = connection;
        }

        public Group getGroup() {
            return group;
        }

        public VoicechatConnection getConnection() {
            return connection;
        }
    }

    /** A group is created, by a plugin (no connection) or by a player. */
    private final class Created extends GroupChange implements CreateGroupEvent {
        Created(Group group) {
            this(group, null);
        }

        Created(Group group, VoicechatConnection creator) {
            super(group, creator);
        }
    }

    private final class Joining extends GroupChange implements JoinGroupEvent {
        Joining(Group group, VoicechatConnection connection) {
            super(group, connection);
        }
    }

    /** A packet from one player, and for deliveries the player it is about to reach. */
    private abstract class Packet<T> extends ServerEventBase {
        private final T packet;
        private final VoicechatConnection sender;
        private final VoicechatConnection receiver;

        Packet(T packet, VoicechatConnection sender, VoicechatConnection receiver) {
            super(true);
            this.packet = packet;
            this.sender = sender;
            this.receiver = receiver;
        }

        public T getPacket() {
            return packet;
        }

        public VoicechatConnection getSenderConnection() {
            return sender;
        }

        public VoicechatConnection getReceiverConnection() {
            return receiver;
        }
    }

    private final class Microphone extends Packet<MicrophonePacket> implements MicrophonePacketEvent {
        Microphone(VoicechatConnection sender, MicrophonePacket packet) {
            super(packet, sender, null);
        }
    }

    private final class Distance extends Packet<MicrophonePacket> implements VoiceDistanceEvent {
        private float distance;

        Distance(VoicechatConnection sender, MicrophonePacket packet, float distance) {
            super(packet, sender, null);
            this.distance = distance;
        }

        @Override
        public float getDistance() {
            return distance;
        }

        @Override
        public void setDistance(float distance) {
            this.distance = distance;
        }
    }

    private final class ProximitySound extends Packet<EntitySoundPacket> implements EntitySoundPacketEvent {
        ProximitySound(VoicechatConnection sender, VoicechatConnection receiver) {
            super(new EntitySoundPacket() { }, sender, receiver);
        }

        @Override
        public String getSource() {
            return "proximity";
        }
    }

    private final class GroupSound extends Packet<StaticSoundPacket> implements StaticSoundPacketEvent {
        GroupSound(VoicechatConnection sender, VoicechatConnection receiver) {
            super(new StaticSoundPacket() { }, sender, receiver);
        }

        @Override
        public String getSource() {
            return "group";
        }
    }
}

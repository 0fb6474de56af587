// Stand-in for Simple Voice Chat's voice server (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.server;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.maxhenkel.voicechat.api.ConfigAccessor;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlayer;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.VoicechatSocket;
import de.maxhenkel.voicechat.api.events.CreateGroupEvent;
import de.maxhenkel.voicechat.api.events.JoinGroupEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartingEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStoppedEvent;
import de.maxhenkel.voicechat.plugins.BaseEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;

/**
 * The voice server of one game server: its settings, its groups and the voice connection of each
 * player. Starting lets plugins supply the socket; group creation and joins go through the plugin
 * events, which may refuse them. No audio is carried here.
 */
public final class VoiceServer implements VoicechatServerApi {
    private final Map<String, Integer> settings = new ConcurrentHashMap<>();
    private final Map<UUID, GroupImpl> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private volatile VoicechatSocket socket;

    /** Settings read through getServerConfig; "port" is where a plugin socket opens. */
    public VoiceServer setting(String key, int value) {
        settings.put(key, value);
        return this;
    }

    public VoicechatSocket socket() {
        return socket;
    }

    public void start() throws Exception {
        var starting = new Starting();
        PluginManager.INSTANCE.dispatch(starting);
        socket = starting.socket;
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

    /** A player's voice client connected; the player object is the game's own player. */
    public VoicechatConnection connect(UUID playerId, Object player) {
        Connection connection = new Connection(new Player(playerId, player));
        connections.put(playerId, connection);
        PluginManager.INSTANCE.dispatch(new Connected(connection));
        return connection;
    }

    public void disconnect(UUID playerId) {
        Connection connection = connections.remove(playerId);
        if (connection != null) {
            connection.connected = false;
        }
    }

    @Override
    public ConfigAccessor getServerConfig() {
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

    private record Player(UUID getUuid, Object getPlayer) implements VoicechatPlayer {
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

    /** A plugin creates a group (no player connection). */
    private final class Created extends GroupChange implements CreateGroupEvent {
        Created(Group group) {
            super(group, null);
        }
    }

    private final class Joining extends GroupChange implements JoinGroupEvent {
        Joining(Group group, VoicechatConnection connection) {
            super(group, connection);
        }
    }
}

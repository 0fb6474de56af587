// Stand-in for Simple Voice Chat's connected voice client (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.plugins.BaseEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;
import de.maxhenkel.voicechat.voice.client.speaker.AudioType;
import de.maxhenkel.voicechat.voice.client.speaker.FakeALSpeaker;
import de.maxhenkel.voicechat.voice.client.speaker.MonoALSpeaker;
import de.maxhenkel.voicechat.voice.common.SoundPacket;

/**
 * The voice client of one game connection. Creating it lets plugins supply the socket (opened
 * here); connecting and closing are announced to the plugins.
 */
public final class ClientVoicechat {
    private final SoundManager soundManager = new SoundManager();
    private final Map<UUID, AudioChannel> channels = new ConcurrentHashMap<>();
    private final ClientVoicechatSocket socket;
    private volatile boolean connected;

    public ClientVoicechat() throws Exception {
        Initialization initialization = new Initialization();
        PluginManager.INSTANCE.dispatch(initialization);
        socket = initialization.socket;
        if (socket != null) {
            socket.open();
        }
    }

    public void setConnected(boolean connected) {
        if (this.connected != connected) {
            this.connected = connected;
            PluginManager.INSTANCE.dispatch(new Connection(connected));
        }
    }

    /**
     * A sound packet from the voice server: the audio channel it belongs to (opened on its first
     * packet, with a speaker for the audio type) plays it.
     */
    public AudioChannel processSoundPacket(SoundPacket<?> packet) {
        AudioChannel channel = channels.computeIfAbsent(packet.getChannelId(), id -> new AudioChannel(id,
                VoicechatClient.CLIENT_CONFIG.audioType.get() == AudioType.OFF ? new FakeALSpeaker(soundManager, id)
                        : new MonoALSpeaker(soundManager, id)));
        channel.addToQueue(packet);
        return channel;
    }

    public void close() {
        setConnected(false);
        channels.values().forEach(channel -> channel.getSpeaker().closeSync());
        channels.clear();
        if (socket != null) {
            socket.close();
        }
        soundManager.close();
    }

    private static class ClientEventBase extends BaseEvent {
        ClientEventBase() {
            super(false);
        }

        public VoicechatClientApi getVoicechat() {
            return ClientApi.INSTANCE;
        }
    }

    private static final class Initialization extends ClientEventBase implements ClientVoicechatInitializationEvent {
        private ClientVoicechatSocket socket;

        @Override
        public ClientVoicechatSocket getSocketImplementation() {
            return socket;
        }

        @Override
        public void setSocketImplementation(ClientVoicechatSocket socket) {
            this.socket = socket;
        }
    }

    private static final class Connection extends ClientEventBase implements ClientVoicechatConnectionEvent {
        private final boolean connected;

        Connection(boolean connected) {
            this.connected = connected;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }
    }
}

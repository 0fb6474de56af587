// Stand-in for Simple Voice Chat's connected voice client (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.VoicechatClientApi;
import de.maxhenkel.voicechat.api.events.ClientVoicechatConnectionEvent;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.plugins.BaseEvent;
import de.maxhenkel.voicechat.plugins.PluginManager;

/**
 * The voice client of one game connection. Creating it lets plugins supply the socket (opened
 * here); connecting and closing are announced to the plugins.
 */
public final class ClientVoicechat {
    private final SoundManager soundManager = new SoundManager();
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

    public void close() {
        setConnected(false);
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

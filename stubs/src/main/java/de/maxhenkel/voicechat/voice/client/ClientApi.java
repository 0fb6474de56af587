// Stand-in for Simple Voice Chat's client API (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import java.util.UUID;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

/** Answers from the local voice state and what the client was told of other players. */
public final class ClientApi implements VoicechatClientApi {
    public static final ClientApi INSTANCE = new ClientApi();

    private ClientApi() {
    }

    private static ClientPlayerStateManager state() {
        return ClientManager.getPlayerStateManager();
    }

    @Override
    public boolean isMuted() {
        return state().isMuted();
    }

    @Override
    public boolean isDisabled() {
        return state().isDisabled();
    }

    @Override
    public boolean isDisconnected() {
        return ClientManager.getClient() == null;
    }

    @Override
    public boolean isTalking() {
        return !isDisconnected() && state().isTalking();
    }

    @Override
    public boolean isPushToTalkKeyPressed() {
        return KeyEvents.KEY_PTT.isDown();
    }

    @Override
    public boolean isDisconnected(UUID player) {
        return state().getPlayerState(player) == null;
    }

    @Override
    public boolean isDisabled(UUID player) {
        ClientPlayerStateManager.PlayerState other = state().getPlayerState(player);
        return other != null && other.disabled();
    }

    @Override
    public boolean isTalking(UUID player) {
        ClientPlayerStateManager.PlayerState other = state().getPlayerState(player);
        return other != null && other.talking();
    }
}

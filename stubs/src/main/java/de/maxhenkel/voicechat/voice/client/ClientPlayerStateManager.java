// Stand-in for Simple Voice Chat's local voice state (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The local microphone and voice chat switches, and what the client was told of other players. */
public final class ClientPlayerStateManager {
    private final Map<UUID, PlayerState> players = new ConcurrentHashMap<>();
    private volatile boolean muted;
    private volatile boolean disabled;
    private volatile boolean talking;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /** Voice chat can be switched on only while a voice client is set up. */
    public boolean canEnable() {
        return ClientManager.getClient() != null;
    }

    public boolean isTalking() {
        return talking;
    }

    public PlayerState getPlayerState(UUID player) {
        return players.get(player);
    }

    public record PlayerState(boolean disabled, boolean talking) {
    }
}

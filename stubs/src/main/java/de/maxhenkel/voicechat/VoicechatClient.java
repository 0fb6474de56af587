// Stand-in for Simple Voice Chat's client entry (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.config.ClientConfig;

public final class VoicechatClient {
    public static final ClientConfig CLIENT_CONFIG = new ClientConfig();

    private VoicechatClient() {
    }
}

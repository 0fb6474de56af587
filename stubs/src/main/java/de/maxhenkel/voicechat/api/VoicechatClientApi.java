// Stand-in for the Simple Voice Chat API's client API (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** The local voice client's state and what it knows of other players. */
public interface VoicechatClientApi extends VoicechatApi {
    boolean isMuted();

    boolean isDisabled();

    boolean isDisconnected();

    boolean isTalking();

    boolean isPushToTalkKeyPressed();

    boolean isDisconnected(UUID player);

    boolean isDisabled(UUID player);

    boolean isTalking(UUID player);
}

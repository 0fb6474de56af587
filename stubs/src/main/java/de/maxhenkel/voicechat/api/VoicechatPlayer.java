// Stand-in for the Simple Voice Chat API's player handle (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** A player as voice chat sees it; getPlayer() is the game's own player object. */
public interface VoicechatPlayer {
    UUID getUuid();

    Object getPlayer();
}

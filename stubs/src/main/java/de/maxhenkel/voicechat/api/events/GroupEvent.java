// Stand-in for the Simple Voice Chat API's group event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatConnection;

/** A group change; the connection is the player doing it, or null when a plugin does it. */
public interface GroupEvent extends ServerEvent {
    Group getGroup();

    VoicechatConnection getConnection();
}

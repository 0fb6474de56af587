// Stand-in for the Simple Voice Chat API's server API (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import java.util.UUID;

/** The voice server: its settings, groups and each player's voice connection. */
public interface VoicechatServerApi extends VoicechatApi {
    ConfigAccessor getServerConfig();

    Group getGroup(UUID groupId);

    Group.Builder groupBuilder();

    /** Removes an empty group; false when it does not exist or still has members. */
    boolean removeGroup(UUID groupId);

    VoicechatConnection getConnectionOf(UUID playerId);
}

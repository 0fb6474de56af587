// Stand-in for the Simple Voice Chat API's player connection (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

/** One player's voice connection and the group it is in (null for none). */
public interface VoicechatConnection {
    VoicechatPlayer getPlayer();

    boolean isConnected();

    Group getGroup();

    void setGroup(Group group);
}

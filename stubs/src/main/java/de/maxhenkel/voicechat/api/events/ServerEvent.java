// Stand-in for the Simple Voice Chat API's server event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatServerApi;

public interface ServerEvent extends Event {
    VoicechatServerApi getVoicechat();
}

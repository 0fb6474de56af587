// Stand-in for the Simple Voice Chat API's client event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

public interface ClientEvent extends Event {
    VoicechatClientApi getVoicechat();
}

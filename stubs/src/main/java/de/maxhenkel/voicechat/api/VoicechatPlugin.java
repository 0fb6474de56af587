// Stand-in for the Simple Voice Chat API's plugin interface (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

/** A mod's voice chat plugin: named, and handed the event registration once at start. */
public interface VoicechatPlugin {
    String getPluginId();

    void registerEvents(EventRegistration registration);
}

// Stand-in for the Simple Voice Chat API's client connection event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

/** The voice client connected to or lost its voice server. */
public interface ClientVoicechatConnectionEvent extends ClientEvent {
    boolean isConnected();
}

// Stand-in for the Simple Voice Chat API's server started event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStartedEvent extends ServerEvent {
}

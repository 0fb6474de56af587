// Stand-in for the Simple Voice Chat API's server stopped event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

public interface VoicechatServerStoppedEvent extends ServerEvent {
}

// Stand-in for the Simple Voice Chat API's common API (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api;

/** What both the server and the client side of voice chat offer. */
public interface VoicechatApi {
}

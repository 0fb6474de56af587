// Stand-in for Simple Voice Chat's audio mode setting (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.voice.client.speaker;

/** NORMAL plays voices in 3D, REDUCED with less panning, OFF without position. */
public enum AudioType {
    NORMAL, REDUCED, OFF
}

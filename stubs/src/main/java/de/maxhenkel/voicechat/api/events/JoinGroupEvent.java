// Stand-in for the Simple Voice Chat API's join group event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

/** A connection is about to join a group; cancelling keeps it out. */
public interface JoinGroupEvent extends GroupEvent {
}

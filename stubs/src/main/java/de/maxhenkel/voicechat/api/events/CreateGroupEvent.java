// Stand-in for the Simple Voice Chat API's create group event (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.api.events;

/** A group is about to be created; cancelling refuses it. */
public interface CreateGroupEvent extends GroupEvent {
}

/*
 * An empty interface with no members, usable only as a type marker.
 */
package net.dornerex.veiled.client.screen;

public interface MatchSetupOwnedScreen {
}

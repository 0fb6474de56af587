/*
 * Four permission flags for setup: viewing references, editing setup, starting a match and
 * managing sharing.
 */
package net.dornerex.veiled.network.view.setup.room;

public record SetupCapabilities(boolean viewReferences, boolean editSetup, boolean startMatch,
                                boolean manageSharing) {
}

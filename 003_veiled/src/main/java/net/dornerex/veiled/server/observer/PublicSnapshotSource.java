/*
 * Supplies the current public match view that observer payloads are built from; the publisher
 * samples it once per publish pass.
 */
package net.dornerex.veiled.server.observer;

import net.dornerex.veiled.network.view.gameplay.publicview.PublicMatchView;

public interface PublicSnapshotSource {
    PublicMatchView samplePublic();
}

/*
 * Bundles a computed diagram layout with the player model it positions.
 */
package net.dornerex.veiled.client.screen;

record PlayerDiagramFrame(DiagramLayout layout, PlayerDiagramModel model) {
}

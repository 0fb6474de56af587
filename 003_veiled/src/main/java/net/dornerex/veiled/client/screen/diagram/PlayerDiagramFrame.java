/*
 * Pairs a computed layout with the player model drawn in it.
 */
package net.dornerex.veiled.client.screen.diagram;

record PlayerDiagramFrame(DiagramLayout layout, PlayerDiagramModel model) {
}

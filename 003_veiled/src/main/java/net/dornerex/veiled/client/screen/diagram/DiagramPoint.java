/*
 * Centre of a diagram node in screen coordinates, kept as doubles.
 */
package net.dornerex.veiled.client.screen.diagram;

record DiagramPoint(double centerX, double centerY) {
}

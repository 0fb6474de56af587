/*
 * Center coordinates of one seat or execution slot in the player diagram.
 */
package net.dornerex.veiled.client.screen;

record DiagramPoint(double centerX, double centerY) {}

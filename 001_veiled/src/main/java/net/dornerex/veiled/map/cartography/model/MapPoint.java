/*
 * A two-dimensional point; the play-area geometry stores world Z in y.
 */
package net.dornerex.veiled.map.cartography.model;

public record MapPoint(double x, double y) {}

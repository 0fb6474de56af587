package net.dornerex.veiled.map.cartography.model;

/** World position on the X/Z plane. */
public record WorldXZ(double x, double z) {}

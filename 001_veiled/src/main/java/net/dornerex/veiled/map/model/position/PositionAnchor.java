package net.dornerex.veiled.map.model.position;

/** A point with a facing. The component names are also the JSON field names. */
public record PositionAnchor(double x, double y, double z, float yaw, float pitch) {}

/*
 * Pairs a boundary volume's ID with the normal of the boundary surface involved in a contact.
 */
package net.dornerex.veiled.position.boundary;

public record BoundaryContact(String volumeId, BoundaryVector normal) {}

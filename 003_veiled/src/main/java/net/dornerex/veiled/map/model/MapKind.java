/*
 * Separates match maps from lobby maps; MapDefinition defaults to MATCH.
 */
package net.dornerex.veiled.map.model;

public enum MapKind {
    MATCH,
    LOBBY
}

/*
 * Directed link from one event id to another, labelled with how the first event affected the
 * second.
 */
package net.dornerex.veiled.presentation.recap.model;

public record ResultEdge(long fromEvent, long toEvent, Relationship relationship) {
    public enum Relationship {
        CAUSED, ENABLED, PRESERVED_LINEAGE, BLOCKED, RELEASED, PRECEDED, JOINTLY_DECIDED
    }
}

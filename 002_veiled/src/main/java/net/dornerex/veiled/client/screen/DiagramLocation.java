package net.dornerex.veiled.client.screen;

/**
 * Where a player appears in the diagram: a seat or an execution slot.
 */
sealed interface DiagramLocation permits DiagramLocation.Seat, DiagramLocation.Execution {
    /**
     * Seat and execution indices are separate series, so Seat(0) never equals Execution(0).
     */
    record Seat(int index) implements DiagramLocation {}
    record Execution(int index) implements DiagramLocation {}
}

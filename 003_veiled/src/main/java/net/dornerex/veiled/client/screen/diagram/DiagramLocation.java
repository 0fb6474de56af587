/*
 * Where a diagram node sits: an indexed seat on the circle or an indexed execution slot.
 */
package net.dornerex.veiled.client.screen.diagram;

sealed interface DiagramLocation
        permits DiagramLocation.Seat, DiagramLocation.Execution {
    record Seat(int index) implements DiagramLocation {
    }

    record Execution(int index) implements DiagramLocation {
    }
}

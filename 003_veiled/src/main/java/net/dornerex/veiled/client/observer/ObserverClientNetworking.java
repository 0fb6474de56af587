/*
 * Routes two observer payload types from the shared dispatcher onto the client thread. Grimoire
 * data goes to whatever observer inventory screen is open, and meeting snapshots go to
 * ClientObserverMeetingState, which does its own room, seat and ordering checks.
 */
package net.dornerex.veiled.client.observer;

import net.dornerex.veiled.client.network.ClientPayloadDispatch;
import net.dornerex.veiled.network.payload.observer.ObserverGrimoirePayload;
import net.dornerex.veiled.network.payload.observer.ObserverMeetingPayload;

/// Dispatches Grimoire payloads to an open observer-inventory screen and meeting
/// snapshots to the observer meeting projection.
public final class ObserverClientNetworking {
    private ObserverClientNetworking() {
    }

    /// Registers the observer payload handlers.
    public static void register() {
        ClientPayloadDispatch.register(ObserverGrimoirePayload.TYPE, (received, context) -> {
            ObserverGrimoirePayload payload = (ObserverGrimoirePayload) received;
            // The screen is read on the client thread via execute, because the open screen can
            // change between network receipt and handling.
            context.client().execute(() -> {
                var screen = context.client().gui.screen();
                // With no observer inventory screen open, the Grimoire payload is dropped, since
                // nothing else stores it.
                if (screen instanceof ObserverInventoryScreen inventory)
                    inventory.receive(payload);
            });
        });
        ClientPayloadDispatch.register(ObserverMeetingPayload.TYPE, (received, context) -> {
            ObserverMeetingPayload payload = (ObserverMeetingPayload) received;
            context.client().execute(() -> ClientObserverMeetingState.receive(payload));
        });
    }
}

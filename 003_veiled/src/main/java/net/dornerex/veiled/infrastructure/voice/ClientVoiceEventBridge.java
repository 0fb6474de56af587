/*
 * Forwards voice chat client callbacks to one swappable listener held in a static field, so
 * callback code reaches whatever listener was last installed without holding a reference to it.
 * Until install runs, or after uninstall, a no-op listener drops entity and OpenAL events and the
 * default methods ignore the rest. Non-entity sounds are split into locational and other kinds
 * before forwarding.
 */
package net.dornerex.veiled.infrastructure.voice;

import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;

import java.util.Objects;
import java.util.UUID;

/** Neutral, non-null delegation from voice API callbacks to a bound client. */
public final class ClientVoiceEventBridge {
    /**
     * Only the entity and OpenAL callbacks must be implemented; the others default to doing
     * nothing, except onLocationalSound, which falls back to onNonEntitySound with the event's id.
     */
    public interface Listener {
        void onEntitySound(ClientReceiveSoundEvent.EntitySound event);

        void onOpenALSound(OpenALSoundEvent.Post event);

        default void onNonEntitySound(final UUID senderId) {
        }

        default void onLocationalSound(final ClientReceiveSoundEvent.LocationalSound event) {
            onNonEntitySound(event.getId());
        }

        default void onConnectionChanged(final boolean connected) {
        }

        default void onAudioReset() {
        }

        default void onSourceClosed(final int sourceId) {
        }
    }

    private static final Listener NOOP = new Listener() {
        @Override public void onEntitySound(final ClientReceiveSoundEvent.EntitySound event) {}

        @Override public void onOpenALSound(final OpenALSoundEvent.Post event) {}
    };

    /**
     * Volatile so an install on one thread is seen by callback threads; it is never null, because
     * install rejects null and uninstall restores NOOP.
     */
    private static volatile Listener listener = NOOP;

    private ClientVoiceEventBridge() {
    }

    public static void install(final Listener replacement) {
        listener = Objects.requireNonNull(replacement);
    }

    public static void uninstall() {
        listener = NOOP;
    }

    public static void entitySound(final ClientReceiveSoundEvent.EntitySound event) {
        listener.onEntitySound(event);
    }

    public static void openALSound(final OpenALSoundEvent.Post event) {
        listener.onOpenALSound(event);
    }

    public static void nonEntitySound(final de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent event) {
        // Locational events reach the richer callback, while any other non-entity event passes
        // only its sender id.
        if (event instanceof ClientReceiveSoundEvent.LocationalSound location) {
            listener.onLocationalSound(location);
        } else {
            listener.onNonEntitySound(event.getId());
        }
    }

    public static void connectionChanged(final boolean connected) {
        listener.onConnectionChanged(connected);
    }

    public static void audioReset() {
        listener.onAudioReset();
    }

    public static void sourceClosed(final int sourceId) {
        listener.onSourceClosed(sourceId);
    }
}

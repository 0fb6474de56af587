/*
 * Adjusts each voice OpenAL source after playback setup, taking one of three paths per call: a
 * null speaker restores the source, an active voice mix applies a resolved envelope gain, and
 * otherwise spatial state drives a smoothed gain and apparent position. Before overriding, the
 * source's rolloff factor is saved and set to 0 so distance falloff comes only from this code;
 * restoreSource puts it back. Playback entries keyed by channel carry smoothing and route-switch
 * state between calls, and sourceClosed, prune and reset drop that state.
 */
package net.dornerex.veiled.client.voice;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceGainState;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceListeningState;
import net.dornerex.veiled.infrastructure.voice.VoiceTelemetry;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALCapabilities;

public final class VoiceOpenAlAdapter {
    /**
     * Pairs the handle with the current OpenAL capabilities, so equal handle numbers under
     * different capabilities are distinct keys.
     */
    private record Source(ALCapabilities context, int handle) { }
    public record Diagnostic(UUID speaker, double perceptualGain, double finalGain) { }
    private static final class Playback {
        final UUID speaker;
        final Source source;
        Vec3 position;
        double gain;
        String route;
        /**
         * switchNanos is 0 when no route switch is running; switched records that the halfway
         * point already moved position and route.
         */
        long switchNanos;
        boolean switched;
        /**
         * Volatile, and read by prune when judging idleness.
         */
        volatile long lastNanos;

        Playback(UUID speaker, Source source, VoiceRenderParameters parameters, double initialGain, long now) {
            this.speaker = speaker; this.source = source;
            this.position = parameters.apparentPosition();
            this.route = parameters.routeKey(); this.gain = initialGain; this.lastNanos = now;
        }
    }
    private final VoiceSpatialState state;
    private final VoiceSpatialSettings settings;
    private final ConcurrentHashMap<Source, Float> originalRolloff = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Playback> playback = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Diagnostic> diagnostics = new ConcurrentHashMap<>();
    /**
     * Duration of the most recent render call in nanoseconds.
     */
    private volatile long callbackNanos;

    public VoiceOpenAlAdapter(VoiceSpatialState state, VoiceSpatialSettings settings) { this.state = state; this.settings = settings; }

    /**
     * Times every call, including early returns and exceptions, and records it as audio-callback
     * telemetry.
     */
    public void render(OpenALSoundEvent.Post event, UUID speaker, boolean normalMode, float packetDistanceFactor) {
        long started = System.nanoTime();
        try { renderSound(event, speaker, normalMode, packetDistanceFactor); }
        finally {
            callbackNanos = System.nanoTime() - started;
            VoiceTelemetry.record(VoiceTelemetry.Interval.AUDIO_CALLBACK, callbackNanos);
        }
    }

    private void renderSound(OpenALSoundEvent.Post event, UUID speaker, boolean normalMode, float packetDistanceFactor) {
        int source = event.getSource();
        Source key = new Source(AL.getCapabilities(), source);
        // Without a speaker the source is restored, and while a mix is active it is also silenced.
        if (speaker == null) { restoreSource(event, key); if (ClientVoiceMixState.active()) AL10.alSourcef(source, AL10.AL_GAIN, 0f); return; }
        // The gain already on the source is the base that policy and envelope multiply.
        float baseGain = AL10.alGetSourcef(source, AL10.AL_GAIN);
        double policy = ClientVoiceGainState.gain(speaker);
        // A perceptual packet owns this source's envelope, distance and direction; suspend live repositioning.
        if (ClientVoiceMixState.active()) {
            AcousticVoiceMix mix = ClientVoiceMixState.mix(speaker, packetDistanceFactor);
            TerminalVoiceEnvelope envelope = TerminalVoiceEnvelope.resolve(
                                mix, state.get(speaker), settings, normalMode);
            double gain = VoiceDistanceAttenuation.compose(baseGain, policy,
                    envelope.gain(), settings.maximumGain());
            // computeIfAbsent saves the rolloff only once, so later calls never overwrite it with
            // the 0 set here.
            originalRolloff.computeIfAbsent(key, ignored -> AL10.alGetSourcef(source, AL10.AL_ROLLOFF_FACTOR));
            AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0f); AL10.alSourcef(source, AL10.AL_GAIN, (float) gain);
            record(event, speaker, envelope.gain(), gain);
            return;
        }
        VoiceRenderParameters parameters = state.get(speaker);
        UUID channel = event.getChannelId();
        // Non-normal mode, disabled settings, missing inputs or a listener-relative source fall
        // back to plain gain with direction factor 1 and drop the channel's playback state.
        if (!normalMode || !settings.enabled() || parameters == null || channel == null
                || event.getPosition() == null || AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE) != AL10.AL_FALSE) {
            restoreSource(event, key);
            if (channel != null) playback.remove(channel);
            double gain = VoiceDistanceAttenuation.compose(baseGain, policy, 1.0, settings.maximumGain());
            AL10.alSourcef(source, AL10.AL_GAIN, (float) gain); record(event, speaker, 1.0, gain); return;
        }
        double reference = AL10.alGetSourcef(source, AL10.AL_REFERENCE_DISTANCE);
        double maximum = AL10.alGetSourcef(source, AL10.AL_MAX_DISTANCE);
        // Target is max(floor, linear falloff) times transmission (1 for the observer profile)
        // times direction. Example: path 12, reference 4, maximum 20 give falloff 0.5; with floor
        // 0.2, transmission 0.8 and direction 0.9 the target is 0.36.
        double target = Math.max(settings.attenuationFloor(), VoiceDistanceAttenuation.linearClamped(parameters.pathLength(), reference, maximum))
                * (ClientVoiceListeningState.profile() == AcousticListeningProfile.OBSERVER
                        ? 1.0 : parameters.transmissionGain()) * parameters.directionalGain();
        long now = System.nanoTime();
        // -1 marks an unknown timestamp, so no age is recorded.
        if (parameters.endpointsObservedNanos() != -1L) VoiceTelemetry.record(VoiceTelemetry.Interval.ENDPOINT_AGE, now - parameters.endpointsObservedNanos());
        if (parameters.geometryCapturedNanos() != -1L) VoiceTelemetry.record(VoiceTelemetry.Interval.GEOMETRY_AGE, now - parameters.geometryCapturedNanos());
        Playback current = playback.get(channel);
        // A new speaker or source on the channel starts fresh at the target gain and apparent
        // position, without smoothing from old values.
        if (current == null || !current.speaker.equals(speaker) || !current.source.equals(key)) { current = new Playback(speaker, key, parameters, target, now); playback.put(channel, current); }
        // Elapsed time is capped at 0.25 s so a long gap cannot jump the smoothing in one step.
        double seconds = Math.clamp((now - current.lastNanos) * 1.0e-9, 0.0, 0.25); current.lastNanos = now;
        // A route change starts a switch only when none is running; changes during a switch wait
        // for it to end.
        if (!current.route.equals(parameters.routeKey()) && current.switchNanos == 0L) { current.switchNanos = now; current.switched = false; }
        double transition = 1.0;
        if (current.switchNanos != 0L) {
            // The switch fades out and back in with transition = |2·phase − 1|: phase 0.25 gives
            // 0.5, phase 0.5 gives 0 where position and route jump, phase 1 restores full gain.
            double phase = (now - current.switchNanos) * 1.0e-9 / settings.routeSwitchSeconds();
            if (!current.switched && phase >= 0.5) { current.position = parameters.apparentPosition(); current.route = parameters.routeKey(); current.switched = true; }
            transition = Math.clamp(Math.abs(phase * 2.0 - 1.0), 0.0, 1.0);
            if (phase >= 1.0) current.switchNanos = 0L;
        } else {
            // Outside a switch the position eases toward the apparent position; elapsed time equal
            // to smoothingSeconds gives alpha of about 0.632.
            double alpha = -Math.expm1(-seconds / settings.smoothingSeconds());
            current.position = current.position.lerp(parameters.apparentPosition(), alpha);
        }
        // Gain smoothing continues during a switch, and the fade multiplies on top.
        current.gain = VoiceDistanceAttenuation.smooth(current.gain, target, seconds, settings.smoothingSeconds());
        double gain = VoiceDistanceAttenuation.compose(baseGain, policy, current.gain * transition, settings.maximumGain());
        originalRolloff.computeIfAbsent(key, ignored -> AL10.alGetSourcef(source, AL10.AL_ROLLOFF_FACTOR));
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, 0f);
        AL10.alSource3f(source, AL10.AL_POSITION, (float) current.position.x, (float) current.position.y, (float) current.position.z);
        AL10.alSourcef(source, AL10.AL_GAIN, (float) gain);
        record(event, speaker, current.gain * transition, gain);
    }

    private void restoreSource(OpenALSoundEvent.Post event, Source key) {
        // Only sources this adapter overrode have a saved rolloff; others are left untouched.
        Float originalRolloffFactor = originalRolloff.remove(key); if (originalRolloffFactor == null) return;
        int source = event.getSource();
        // Rolloff is put back only if still 0, keeping any value set elsewhere meanwhile.
        if (AL10.alGetSourcef(source, AL10.AL_ROLLOFF_FACTOR) == 0f) AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, originalRolloffFactor);
        Position original = event.getPosition();
        // Position goes back to the event position only for sources not relative to the listener.
        if (original != null && AL10.alGetSourcei(source, AL10.AL_SOURCE_RELATIVE) == AL10.AL_FALSE)
            AL10.alSource3f(source, AL10.AL_POSITION, (float) original.getX(), (float) original.getY(), (float) original.getZ());
    }

    private void record(OpenALSoundEvent.Post event, UUID speaker, double perceptual, double gain) {
        // Diagnostics are kept only in debug mode, keyed by channel.
        if (settings.debug() && event.getChannelId() != null) diagnostics.put(event.getChannelId(), new Diagnostic(speaker, perceptual, gain));
    }

    public Map<UUID, Diagnostic> diagnostics() { return Map.copyOf(diagnostics); }
    public long callbackNanos() { return callbackNanos; }

    /** Forgets the rolloff, playback and diagnostic state held for a closed source. */
    public void sourceClosed(int source) {
        Source key = new Source(AL.getCapabilities(), source);
        originalRolloff.remove(key);
        // Drops every channel that played through the closed source, then diagnostics for channels
        // no longer tracked.
        playback.entrySet().removeIf(entry -> entry.getValue().source.equals(key));
        diagnostics.keySet().retainAll(playback.keySet());
    }

    public void prune(long timeout) {
        // timeout is in nanoseconds, compared against each entry's last render time.
        long now = System.nanoTime(); playback.entrySet().removeIf(entry -> now - entry.getValue().lastNanos > timeout);
        diagnostics.keySet().retainAll(playback.keySet());
    }

    /**
     * Saved rolloff values stay in place, so a later restoreSource can still undo the override.
     */
    public void reset() { playback.clear(); diagnostics.clear(); }
}

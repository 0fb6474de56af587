/*
 * Processes incoming voice chat audio through one static instance that is installed on the voice
 * event bridge and on chunk load and unload events. Entity and locational packets use the terminal
 * filter whenever a voice mix is active; otherwise, observers in a permitted match get portal
 * muffling from the observer filter. tick compares level, audio type, policy and listening profile
 * with their last values, fully resets when any of them changes or when a reset was requested,
 * then prunes idle channels and drives the render coordinator with the speakers present in the
 * level. initialize must run before tick and the event handlers have any effect, and shutdown
 * undoes it.
 */
package net.dornerex.veiled.client.voice;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.api.events.ClientReceiveSoundEvent;
import de.maxhenkel.voicechat.api.events.OpenALSoundEvent;
import de.maxhenkel.voicechat.voice.client.speaker.AudioType;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.dornerex.veiled.client.diagnostics.ClientDiagnostics;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.debug.client.DiagnosticStage;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticListeningProfile;
import net.dornerex.veiled.infrastructure.acoustic.runtime.AcousticVoiceMix;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceEventBridge;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceListeningState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** Applies spatial, observer and terminal processing to incoming SVC voice audio. */
public final class VeiledSpatialVoice implements ClientVoiceEventBridge.Listener {
    /**
     * Incremented on every reset, filter clear or source close, so holders of an older value can
     * tell that playback state was discarded.
     */
    private static final AtomicLong playbackEpoch = new AtomicLong();
    /**
     * Null before initialize and after shutdown; each static entry point checks it first.
     */
    private static VeiledSpatialVoice instance;

    public static long playbackEpoch() {
        return playbackEpoch.get();
    }

    private final VoiceSpatialSettings settings = VoiceSpatialSettings.load();
    private final VoiceChannelRegistry channels = new VoiceChannelRegistry();
    private final ObserverVoiceFilter observerFilter = new ObserverVoiceFilter();
    private final TerminalVoiceFilter terminalFilter = new TerminalVoiceFilter();
    /**
     * Volatile so that values written by tick and requestReset are seen by the sound event
     * callbacks.
     */
    private volatile boolean audioAllowed;
    private final VoiceSpatialState state = new VoiceSpatialState();
    private final VoiceOpenAlAdapter openAL = new VoiceOpenAlAdapter(state, settings);
    private final VoiceRenderCoordinator coordinator =
            new VoiceRenderCoordinator(state, settings);
    /**
     * Set by requestReset from the event callbacks and consumed by the next tick, which then runs
     * the full reset, including the coordinator.
     */
    private final AtomicBoolean resetRequested = new AtomicBoolean();
    /**
     * The last values seen by tick; a difference on the next tick triggers reset().
     */
    private ClientLevel level;
    private boolean normalMode;
    private boolean spatialAllowed;
    private AcousticListeningProfile listeningProfile;

    private VeiledSpatialVoice() {}

    public static void initialize() {
        instance = new VeiledSpatialVoice();
        ClientVoiceEventBridge.install(instance);
        ClientChunkEvents.CHUNK_LOAD.register((level, chunk) ->
                chunksChanged(level, chunk.getPos().x(), chunk.getPos().z()));
        ClientChunkEvents.CHUNK_UNLOAD.register((level, chunk) ->
                chunksChanged(level, chunk.getPos().x(), chunk.getPos().z()));
        // The debug overlay is only registered when the debug setting is on at initialization.
        if (instance.settings.debug()) {
            VoiceAcousticDebug.register(instance.coordinator, instance.openAL);
        }
    }

    public static void tick(final Minecraft client) {
        if (instance == null) return;
        // finish runs in the finally block, so the tick is recorded even if processing throws.
        final long started = ClientDiagnostics.start(); long activeSpeakers = 0;
        try {
            final VeiledSpatialVoice renderer = instance;
            final AcousticListeningProfile profile = listeningProfile(client);
            final boolean normal = VoicechatClient.CLIENT_CONFIG.audioType.get()
                    == AudioType.NORMAL;
            final boolean allowed = ClientVoicePolicyState.matchSpatialProcessingAllowed();
            // getAndSet clears the flag in the same step as reading it; reset() nulls level and
            // profile, and they are restored just below.
            if (renderer.resetRequested.getAndSet(false)
                    || renderer.level != client.level
                    || renderer.normalMode != normal
                    || renderer.spatialAllowed != allowed
                    || renderer.listeningProfile != profile) {
                reset();
                renderer.level = client.level;
                renderer.normalMode = normal;
                renderer.spatialAllowed = allowed;
                renderer.listeningProfile = profile;
            }
            // Refreshed every tick, so the false set by a reset lasts only until the next tick.
            renderer.audioAllowed = allowed;
            ClientVoiceMixState.tick();
            ClientVoiceListeningState.publish(profile);
            // Seconds to nanoseconds: for example, 2.5 s becomes 2,500,000,000 ns, and the same
            // limit drives the channel and OpenAL pruning.
            final long timeout = (long) (renderer.settings.channelIdleSeconds() * 1.0e9);
            renderer.channels.prune(timeout);
            // Filters keep state only for channels that survived pruning.
            renderer.observerFilter.retain(renderer.channels.activeChannels());
            renderer.terminalFilter.retain(renderer.channels.activeChannels());
            renderer.openAL.prune(timeout);
            Set<UUID> active = renderer.channels.activeSpeakers();
            // Speakers without a player entity in the current level are dropped before the count
            // and the coordinator see them.
            if (client.level != null) {
                active = active.stream()
                        .filter(id -> client.level.getPlayerByUUID(id) != null)
                        .collect(Collectors.toUnmodifiableSet());
            }
            activeSpeakers = active.size();
            // && binds tighter than ||: rendering needs the policy to allow it and then either
            // spatial settings with normal audio, or the observer profile.
            renderer.coordinator.tick(client, active, allowed && (renderer.settings.enabled()
                    && normal || profile == AcousticListeningProfile.OBSERVER));
        } finally {ClientDiagnostics.finish(DiagnosticStage.VOICE_TICK, started, activeSpeakers);}
    }

    private static AcousticListeningProfile listeningProfile(final Minecraft client) {
        // Null means no Veiled listening profile: no player, outside the match dimension, or in
        // the lobby.
        if (client.player == null || !ClientAudienceState.inMatchDimension()) return null;
        return switch (ClientAudienceState.presence(client.player.getUUID())) {
            case LIVING, DEAD -> AcousticListeningProfile.PARTICIPANT;
            case OBSERVER, ADMIN_OBSERVER -> AcousticListeningProfile.OBSERVER;
            case LOBBY -> null;
        };
    }

    @Override
    public void onEntitySound(final ClientReceiveSoundEvent.EntitySound event) {
        if (event.getId() == null || event.getEntityId() == null) return;
        // When observe returns true, the channel's filter memory is dropped so it restarts from
        // the next sample.
        if (channels.observe(event)) {
            observerFilter.forget(event.getId());
            terminalFilter.forget(event.getId());
        }
        // The terminal path takes priority and returns, skipping the audioAllowed and observer
        // checks below.
        if (ClientVoiceMixState.active()) {
            final AcousticVoiceMix mix = ClientVoiceMixState
                    .mix(event.getEntityId(), event.getDistance());
            final short[] samples = event.getRawAudio();
            if (samples != null && samples.length > 0) {
                final TerminalVoiceEnvelope envelope = TerminalVoiceEnvelope.resolve(
                        mix, state.get(event.getEntityId()), settings,
                        VoicechatClient.CLIENT_CONFIG.audioType.get() == AudioType.NORMAL);
                event.setRawAudio(terminalFilter.process(event.getId(), samples, envelope));
            }
            return;
        }
        if (!audioAllowed) {
            return;
        }
        if (ClientVoiceListeningState.profile() != AcousticListeningProfile.OBSERVER) {
            return;
        }
        final short[] input = event.getRawAudio();
        if (input == null || input.length == 0) {
            return;
        }
        final VoiceRenderParameters parameters = state.get(event.getEntityId());
        // Muffling applies when no render parameters exist or the path crosses a portal; otherwise
        // alpha and gain of 1 pass the audio through the observer filter unchanged in level.
        final boolean muffled = parameters == null
                || parameters.portalCrossed();
        final double alpha = muffled ? settings.lowPassAlpha() : 1;
        final double gain = muffled ? settings.closedPortalGain() : 1;
        event.setRawAudio(observerFilter.process(event.getId(), input, alpha, gain));
    }

    @Override
    public void onLocationalSound(ClientReceiveSoundEvent.LocationalSound event) {
        // Only channels already mapped to a speaker get terminal processing; any other locational
        // channel has all of its state dropped.
        final UUID speaker = channels.speaker(event.getId());
        if (ClientVoiceMixState.active() && speaker != null) {
            final TerminalVoiceEnvelope envelope = TerminalVoiceEnvelope.resolve(
                    ClientVoiceMixState.mix(speaker, event.getDistance()),
                    state.get(speaker), settings,
                    VoicechatClient.CLIENT_CONFIG.audioType.get() == AudioType.NORMAL);
            event.setRawAudio(terminalFilter.process(
                    event.getId(), event.getRawAudio(), envelope));
            return;
        }
        onNonEntitySound(event.getId());
    }

    /**
     * Lets other code map a channel to a speaker; both filters restart when observe returns true.
     */
    public static void terminalChannel(final UUID channel, final UUID speaker,
                                       final float distance) {
        if (instance != null && instance.channels.observe(channel, speaker, distance)) {
            instance.terminalFilter.forget(channel);
            instance.observerFilter.forget(channel);
        }
    }

    @Override
    public void onNonEntitySound(UUID channel) {
        channels.forget(channel);
        observerFilter.forget(channel);
        terminalFilter.forget(channel);
    }

    @Override
    public void onOpenALSound(OpenALSoundEvent.Post event) {
        openAL.render(event, channels.speaker(event.getChannelId()),
                VoicechatClient.CLIENT_CONFIG.audioType.get() == AudioType.NORMAL
                        && audioAllowed,
                channels.distance(event.getChannelId()));
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Only a disconnect resets; connecting changes nothing here.
        if (!connected) {
            requestReset();
        }
    }

    @Override
    public void onAudioReset() {
        requestReset();
    }

    @Override
    public void onSourceClosed(final int source) {
        openAL.sourceClosed(source);
        playbackEpoch.incrementAndGet();
        observerFilter.clear();
        terminalFilter.clear();
    }

    /**
     * Clears at once what the audio callbacks read and leaves the coordinator and tracked level to
     * the next tick through the flag.
     */
    private void requestReset() {
        playbackEpoch.incrementAndGet();
        ClientVoiceMixState.invalidate();
        audioAllowed = false;
        channels.clear();
        observerFilter.clear();
        terminalFilter.clear();
        state.clear();
        ClientVoiceListeningState.clear();
        openAL.reset();
        resetRequested.set(true);
    }

    /**
     * Ignored for any other level or when spatial processing is not allowed; otherwise the cached
     * mix is invalidated before the coordinator sees the change.
     */
    public static void geometryChanged(final ClientLevel level, final BlockPos pos) {
        if (instance == null || instance.level != level
                || !ClientVoicePolicyState.matchSpatialProcessingAllowed()) return;
        ClientVoiceMixState.invalidate();
        instance.coordinator.geometryChanged(level, pos);
    }

    private static void chunksChanged(final ClientLevel level, int x, int z) {
        if (instance == null || instance.level != level
                || !ClientVoicePolicyState.matchSpatialProcessingAllowed()) return;
        ClientVoiceMixState.invalidate();
        instance.coordinator.chunksChanged(level, x, z);
    }

    /**
     * The epoch advances even when no instance exists.
     */
    public static void resetTerminalFilters() {
        playbackEpoch.incrementAndGet();
        if (instance != null) {
            instance.terminalFilter.clear();
            instance.observerFilter.clear();
        }
    }

    /**
     * The same test onLocationalSound uses to choose the terminal path.
     */
    public static boolean terminalChannel(UUID channel) {
        return instance != null && ClientVoiceMixState.active()
                && instance.channels.speaker(channel) != null;
    }

    /**
     * The shared mix and listening state are cleared even without an instance; nulling the level
     * makes the next tick treat its level as changed.
     */
    public static void reset() {
        playbackEpoch.incrementAndGet();
        ClientVoiceMixState.clear();
        ClientVoiceListeningState.clear();
        if (instance == null) return;
        instance.audioAllowed = false;
        instance.channels.clear();
        instance.observerFilter.clear();
        instance.terminalFilter.clear();
        instance.coordinator.reset();
        instance.state.clear();
        instance.openAL.reset();
        instance.listeningProfile = null;
        instance.level = null;
    }

    /**
     * Resets before closing the coordinator and uninstalling, and nulls the instance last so the
     * static entry points become no-ops.
     */
    public static void shutdown() {
        if (instance == null) return;
        reset();
        instance.coordinator.close();
        ClientVoiceEventBridge.uninstall();
        instance = null;
    }
}

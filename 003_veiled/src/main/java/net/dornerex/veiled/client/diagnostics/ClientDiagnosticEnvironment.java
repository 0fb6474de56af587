/*
 * Describes the client environment for diagnostics: build and release, game and loader versions,
 * JVM, OS, GPU, window and video options. It also tracks garbage-collection totals and UI state
 * flags set by other code. refresh rebuilds the environment map and, only when it differs, flushes
 * pending frame windows, increments the configuration revision and submits a telemetry
 * observation. context copies the current environment and adds live room, panorama, voice,
 * hosting, heap and counter values to form the string map attached to reports.
 */
package net.dornerex.veiled.client.diagnostics;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.dornerex.veiled.client.hosting.ClientHostedMapProgress;
import net.dornerex.veiled.client.hosting.HostController;
import net.dornerex.veiled.client.hosting.PrivateHosting;
import net.dornerex.veiled.client.panorama.ClientPanoramaPresentation;
import net.dornerex.veiled.client.panorama.PanoramaPresentation;
import net.dornerex.veiled.client.setup.ClientRoomState;
import net.dornerex.veiled.client.voice.SvcClientUiAdapter;
import net.dornerex.veiled.debug.client.DiagnosticWorkload;
import net.dornerex.veiled.debug.client.UiHistory;
import net.dornerex.veiled.debug.client.UiMark;
import net.dornerex.veiled.infrastructure.voice.ClientVoiceStatusBridge;
import net.dornerex.veiled.network.payload.setup.map.HostedMapProgressPayload;
import net.dornerex.veiled.network.view.setup.room.RoomView;
import net.dornerex.veiled.server.hosting.HostedMapAdvertisement;
import net.dornerex.veiled.telemetry.TelemetryHub;
import net.dornerex.veiled.telemetry.TelemetryNumbers;
import net.dornerex.veiled.telemetry.TelemetryObservation;
import net.minecraft.client.Minecraft;

final class ClientDiagnosticEnvironment {
    /**
     * Loaded once from a classpath resource; if it is missing or unreadable, the build key falls
     * back to "development".
     */
    private final Properties build = new Properties();
    private final String release;
    /**
     * Always replaced as a whole by an immutable map, so readers on other threads see a complete
     * map without locking.
     */
    private volatile Map<String, String> environment;
    /**
     * Holds the pair [collection count, collection millis]; a new array is assigned each refresh
     * so readers never see values from two different refreshes.
     */
    private volatile long[] garbageCollection = {0L, 0L};
    /**
     * These flags are written from elsewhere and read by currentContext at the moment a report is
     * built.
     */
    volatile String phase = "NO_MATCH";
    volatile String screen = "menu";
    volatile boolean sprinting;
    volatile boolean moving;
    volatile boolean focused;
    /**
     * Set at construction and at the end of each successful refresh; a failed refresh leaves it
     * unchanged.
     */
    long lastEnvironmentRefresh;
    /**
     * Counts detected environment changes; the first change sets it to 1.
     */
    long configurationRevision;

    ClientDiagnosticEnvironment() {
        try (InputStream input = ClientDiagnostics.class.getResourceAsStream(
                "/veiled-diagnostics-build.properties")) {
            if (input != null) {
                build.load(input);
            }
        } catch (IOException ignored) {
        }
        release = TelemetryHub.policy().release();
        // Holds only release and build, so the first successful refresh, which adds versions and
        // system keys, always counts as a change and reports revision 1.
        environment = Map.of(
                "release", release,
                "build", build.getProperty("build", "development"));
        lastEnvironmentRefresh = System.nanoTime();
    }

    String release() {
        return release;
    }

    Map<String, String> snapshot() {
        return environment;
    }

    Map<String, String> currentContext(
            DiagnosticWorkload workload,
            UiHistory history,
            long dropped,
            long framesObserved,
            long eligibleFramesObserved
    ) {
        return context(phase, screen, sprinting, moving, focused, workload, history, dropped,
                framesObserved, eligibleFramesObserved);
    }

    /**
     * Builds a new map on every call, starting from the environment snapshot; live keys override
     * any environment key with the same name. Room, navigation, map-operation and hosting keys
     * appear only when their source is present.
     */
    Map<String, String> context(
            String phase,
            String screen,
            boolean sprinting,
            boolean moving,
            boolean focused,
            DiagnosticWorkload workload,
            UiHistory history,
            long dropped,
            long framesObserved,
            long eligibleFramesObserved
    ) {
        Map<String, String> values = new HashMap<>(environment);
        values.put("phase", phase);
        values.put("screen", screen);
        values.put("workload", workload.name());
        RoomView room = ClientRoomState.view();
        if (room != null) {
            values.put("room_surface", room.surface().name());
            values.put("startup_stage", room.stage().name());
        }
        List<UiMark> navigation = history.snapshot();
        if (!navigation.isEmpty()) {
            values.put("navigation_reason", navigation.getLast().reason().name());
        }
        PanoramaPresentation.Snapshot panorama = ClientPanoramaPresentation.room();
        // REPLACING wins over the texture check; otherwise missing textures mean FALLBACK.
        values.put("panorama_state", ClientPanoramaPresentation.replacing() ? "REPLACING"
                : panorama.textures() == null ? "FALLBACK" : "READY");
        HostedMapProgressPayload operation = ClientHostedMapProgress.view();
        if (operation != null) {
            values.put("map_operation_stage", operation.phase().name());
        }
        ClientVoiceStatusBridge.Status voice = ClientVoiceStatusBridge.local();
        // The first matching case wins, e.g. a connected voice client that is both muted and
        // talking reports MUTED.
        values.put("voice_state", !voice.connected() ? "DISCONNECTED" : voice.disabled() ? "DISABLED"
                : voice.muted() ? "MUTED" : voice.talking() ? "TALKING" : "CONNECTED");
        values.put("voice_activation_mode", SvcClientUiAdapter.activationMode());
        HostController host = PrivateHosting.host();
        if (host != null && host.context() != null) {
            values.put("launch_mode", host.context().launch().mode().name());
            HostedMapAdvertisement advertisement = host.context().advertisement().get();
            // Reported only while an advertisement exists and the host is not RUNNING.
            if (advertisement != null && host.state() != HostController.State.RUNNING) {
                values.put("selection_matches", Boolean.toString(
                        advertisement.selection().equals(host.context().selectedMap())));
            }
        }
        values.put("sprinting", Boolean.toString(sprinting));
        values.put("moving", Boolean.toString(moving));
        values.put("focused", Boolean.toString(focused));
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, i.e. bytes in use within the heap currently reserved.
        values.put("heap_used_bytes", Long.toString(runtime.totalMemory() - runtime.freeMemory()));
        values.put("heap_max_bytes", Long.toString(runtime.maxMemory()));
        // The array reference is read once so both values come from the same refresh.
        long[] gc = garbageCollection;
        values.put("gc_collections", Long.toString(gc[0]));
        values.put("gc_collection_millis", Long.toString(gc[1]));
        values.put("diagnostics_dropped", Long.toString(dropped));
        values.put("frames_observed", Long.toString(framesObserved));
        values.put("eligible_frames_observed", Long.toString(eligibleFramesObserved));
        return values;
    }

    /**
     * Any RuntimeException or LinkageError, including orElseThrow failing when a mod container is
     * absent, counts as one dropped item. In that case environment and lastEnvironmentRefresh keep
     * their old values, although the GC totals assigned earlier stay updated.
     */
    void refresh(Minecraft client, Runnable flushFrameWindows, AtomicLong dropped) {
        try {
            long collections = 0;
            long collectionMillis = 0;
            for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                // A collector reporting -1 (undefined) contributes 0, so the totals never decrease
                // because of such collectors.
                collections += Math.max(0L, collector.getCollectionCount());
                collectionMillis += Math.max(0L, collector.getCollectionTime());
            }
            garbageCollection = new long[]{collections, collectionMillis};
            FabricLoader loader = FabricLoader.getInstance();
            Map<String, String> values = new HashMap<>();
            String buildId = build.getProperty("build", "development");
            values.put("release", release);
            values.put("build", buildId);
            values.put("minecraft",
                    loader.getModContainer("minecraft").orElseThrow().getMetadata().getVersion()
                            .getFriendlyString());
            values.put("loader",
                    loader.getModContainer("fabricloader").orElseThrow().getMetadata().getVersion()
                            .getFriendlyString());
            values.put("java", System.getProperty("java.version", "unknown"));
            values.put("java_vendor", System.getProperty("java.vendor", "unknown"));
            values.put("os", System.getProperty("os.name", "unknown"));
            values.put("arch", System.getProperty("os.arch", "unknown"));
            // GPU keys are added only when a render device exists, so their appearance counts as
            // an environment change.
            GpuDevice device = RenderSystem.tryGetDevice();
            if (device != null) {
                DeviceInfo info = device.getDeviceInfo();
                values.put("gpu_vendor", info.vendorName());
                values.put("gpu_name", info.name());
                values.put("gpu_driver", info.driverInfo());
                values.put("graphics_backend", info.backendName());
            }
            values.put("window_width", Integer.toString(client.getWindow().getWidth()));
            values.put("window_height", Integer.toString(client.getWindow().getHeight()));
            values.put("render_distance", Integer.toString(client.options.getEffectiveRenderDistance()));
            values.put("vsync", Boolean.toString(client.options.enableVsync().get()));
            values.put("frame_limit", Integer.toString(client.options.framerateLimit().get()));
            values.put("fullscreen", Boolean.toString(client.options.fullscreen().get()));
            // A frame limit of 260 or more is passed as 0 (uncapped), e.g. 260 passes 0 and 120
            // passes 120. The label is "unknown" only when the classifier returns a period of 0.
            values.put("frame_budget_source", ClientFrameClassifier.targetPeriodNanos(
                            client.options.framerateLimit().get() >= 260
                                    ? 0 : client.options.framerateLimit().get(),
                            client.options.enableVsync().get()) == 0L
                    ? "unknown" : "configured_cap");
            // Comparison covers every entry, so refreshes with unchanged settings submit nothing.
            // Frame windows are flushed before the environment they were recorded under is
            // replaced.
            if (!values.equals(environment)) {
                flushFrameWindows.run();
                configurationRevision++;
                environment = Map.copyOf(values);
                HashMap<String, Long> numbers = new HashMap<>();
                numbers.put("configuration_revision", configurationRevision);
                if (!TelemetryHub.submit(TelemetryObservation.info("client.environment",
                        values, new TelemetryNumbers(numbers, Map.of())))) {
                    dropped.incrementAndGet();
                }
            }
            lastEnvironmentRefresh = System.nanoTime();
        } catch (RuntimeException | LinkageError ignored) {
            dropped.incrementAndGet();
        }
    }

}

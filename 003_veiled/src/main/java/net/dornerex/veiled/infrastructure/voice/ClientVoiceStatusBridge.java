/*
 * Answers local and per-player voice status queries from the client voice API set by initialize;
 * before that, or after null is passed, every query reports a disconnected state.
 */
package net.dornerex.veiled.infrastructure.voice;

import de.maxhenkel.voicechat.api.VoicechatClientApi;

import java.util.UUID;

/**
 * Client-only, volatile query boundary for voice status.
 */
public final class ClientVoiceStatusBridge {
    private static volatile VoicechatClientApi api;

    private ClientVoiceStatusBridge() {
    }

    public static void initialize(final VoicechatClientApi incoming) {
        api = incoming;
    }

    public record Status(
            boolean connected,
            boolean muted,
            boolean disabled,
            boolean talking,
            boolean pushToTalkPressed
    ) {
    }

    public static Status local() {
        final VoicechatClientApi client = api;
        // With no API, the local status reports not connected, muted and disabled, and neither
        // talking nor holding push-to-talk.
        return client == null
                ? new Status(false, true, true, false, false)
                : new Status(
                !client.isDisconnected(),
                client.isMuted(),
                client.isDisabled(),
                client.isTalking(),
                client.isPushToTalkKeyPressed());
    }

    /** Distinguishes disconnected, disabled, talking and connected voice states for one UUID. */
    public static String remoteState(final UUID player) {
        final VoicechatClientApi client = api;
        // Checks run in the order disconnected, disabled, talking, so a disabled player who is
        // talking still reports "disabled".
        if (client == null || client.isDisconnected(player)) {
            return "disconnected";
        }
        if (client.isDisabled(player)) {
            return "disabled";
        }
        return client.isTalking(player) ? "talking" : "connected";
    }
}

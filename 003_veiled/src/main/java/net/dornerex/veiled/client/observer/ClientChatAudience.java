/*
 * Runs two client hooks that share transitioning(). The first is a chat-send filter that refuses
 * ordinary chat during a transition and shows a three-second notice instead. The second is a
 * chat-screen hook that, after each render extraction, reads the typed text and draws the label
 * returned by destination() just above the input box. transitioning() reads the spatial context,
 * audience state, loaded level and match lifecycle afresh on every call, so the label and the send
 * guard always agree without any cached flag.
 */
package net.dornerex.veiled.client.observer;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.dornerex.veiled.client.hud.ClientUiState;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.session.ClientAudienceState;
import net.dornerex.veiled.client.session.ClientMatchLifecycleState;
import net.dornerex.veiled.client.session.ClientSpatialState;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.network.payload.match.MatchClientLifecycle;
import net.dornerex.veiled.network.payload.match.MatchLifecyclePayload;
import net.dornerex.veiled.spatial.SpatialContextKind;
import net.dornerex.veiled.spatial.SpatialContextView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

/// Adds a publication destination above chat and blocks ordinary chat while the
/// client is transitioning between contexts.
public final class ClientChatAudience {
    private ClientChatAudience() {
    }

    /// Registers the chat send guard and the destination line drawn on the chat
    /// screen.
    public static void register() {
        // Returning false drops the message so it is never sent, and the player sees only the
        // feedback notice.
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            if (!transitioning()) return true;
            ClientUiState.showInteractionFeedback(
                    Component.translatable("message.veiled.chat.transition"),
                    VeiledTicks.seconds(3L));
            return false;
        });
        ScreenEvents.AFTER_INIT.register((client, screen, width, height) -> {
            if (!(screen instanceof ChatScreen)) return;
            // The listener is attached to this particular ChatScreen instance, so it only ever
            // sees the screen it was registered on.
            ScreenEvents.afterExtract(screen).register((current, graphics, mouseX, mouseY, tickProgress) -> {
                // The listener may still fire after another screen has replaced this one; drawing
                // then would put the label over the wrong screen.
                if (client.gui.screen() != current) return;
                // The first EditBox is taken as the chat input; with none, the empty string yields
                // the default destination rather than a missing label.
                String text = current.children().stream()
                        .filter(EditBox.class::isInstance).map(EditBox.class::cast)
                        .map(EditBox::getValue).findFirst().orElse("");
                Component destination = destination(text);
                if (destination == null) return;
                // The label is clipped to the screen width minus 8, with at least 1 so a tiny
                // window never gives a zero or negative width. For example, a width of 320 allows
                // 312 pixels, drawn at x 4, 26 pixels above the bottom, in opaque grey.
                graphics.text(client.font, client.font.plainSubstrByWidth(
                                destination.getString(), Math.max(1, current.width - 8)),
                        4, current.height - 26, 0xffa0a0a0, false);
                // Onboarding exposure is recorded only when a real destination is on screen to a
                // player, not for the transition notice and not for observers.
                if (!transitioning() && !ClientAudienceState.observing()) OnboardingExposure.chatAudienceVisible();
            });
        });
    }

    /**
     * Any one of four cases counts as a transition. These are lobby recovery; observing outside an
     * observed match; a match context whose dimension string differs from the loaded level's, or
     * with no level loaded; or returning to the lobby while still tied to a match context, a match
     * dimension or observing.
     */
    private static boolean transitioning() {
        SpatialContextView context = ClientSpatialState.context();
        boolean matchContext = context != null && context.kind() == SpatialContextKind.MATCH;
        ClientLevel level = Minecraft.getInstance().level;
        return (context != null && context.kind() == SpatialContextKind.LOBBY_RECOVERY)
                || (ClientAudienceState.observing() && !ClientAudienceState.inObservedMatch())
                || (matchContext && (level == null || !context.dimension().equals(level.dimension().identifier().toString())))
                || (ClientMatchLifecycleState.returningToLobby() && (matchContext
                || ClientAudienceState.inMatchDimension() || ClientAudienceState.observing()));
    }

    /**
     * Commands get no label. Outside any lifecycle, context or observation, plain chat also gets
     * none. Otherwise the "!" prefix wins, so "!hi" is public even for an observer. "hi" goes to
     * observers inside an observed match, to the lobby while the lifecycle is WAITING, and to
     * nearby otherwise.
     */
    private static Component destination(String text) {
        if (text.startsWith("/")) return null;
        if (transitioning()) return Component.translatable("message.veiled.chat.transition");
        MatchLifecyclePayload lifecycle = ClientMatchLifecycleState.current();
        if (lifecycle == null && ClientSpatialState.context() == null && !ClientAudienceState.observing()) {
            return null;
        }
        String target = text.startsWith("!") ? "public"
                : ClientAudienceState.inObservedMatch() ? "observers"
                : lifecycle != null && lifecycle.lifecycle() == MatchClientLifecycle.WAITING
                ? "lobby" : "nearby";
        return Component.translatable("message.veiled.chat.destination." + target);
    }
}

/*
 * Exposes the voice chat mod's client toggles, shortcuts, talk key and screens only when the
 * loaded "voicechat" mod reports one exact version, and forwards the work to Svc263Controls. Every
 * public forwarding method re-runs supported(), so callers need no check of their own. open
 * records where to come back to (parent screen, the book match when the parent qualifies, and the
 * current room session token) in static fields before showing the voice chat screen or its
 * onboarding. Later screen changes pass through returning, which hands back that parent only when
 * the session is unchanged and a room, recap or book context still holds; otherwise the fields are
 * cleared.
 */
package net.dornerex.veiled.client.voice;

import de.maxhenkel.voicechat.gui.VoiceChatScreen;
import de.maxhenkel.voicechat.gui.onboarding.OnboardingManager;

import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.dornerex.veiled.client.BookGameplayInput;
import net.dornerex.veiled.client.screen.recap.MatchRecapScreen;
import net.dornerex.veiled.client.screen.setup.room.RoomNavigation;
import net.dornerex.veiled.client.session.ClientGameState;
import net.dornerex.veiled.client.session.ClientRoomSession;
import net.dornerex.veiled.network.view.gameplay.PlayerGameView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Applies the pinned SVC 2.6.24+26.3 client screens. */
public final class SvcClientUiAdapter {
    /**
     * Matched by class-name string against screen.getClass().getName(), so only these exact
     * classes count; a subclass of one of them is not permitted.
     */
    private static final Set<String> SCREENS = Set.of(
            "de.maxhenkel.voicechat.gui.VoiceChatScreen",
            "de.maxhenkel.voicechat.gui.VoiceChatSettingsScreen",
            "de.maxhenkel.voicechat.gui.audiodevice.SelectMicrophoneScreen",
            "de.maxhenkel.voicechat.gui.audiodevice.SelectSpeakerScreen",
            "de.maxhenkel.voicechat.gui.volume.AdjustVolumesScreen",
            "de.maxhenkel.voicechat.gui.group.GroupScreen",
            "de.maxhenkel.voicechat.gui.onboarding.IntroductionOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.DeviceOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.ActivationOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.MicOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.PttOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.SkipOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.SpeakerOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.VoiceActivationOnboardingScreen",
            "de.maxhenkel.voicechat.gui.onboarding.FinalOnboardingScreen"
    );
    /**
     * Written by open, read by returning and validBookReturn, and reset together by clear.
     */
    private static Screen returnTo;
    private static UUID returnBookMatch;
    private static ClientRoomSession.Token returnOwner;
    private SvcClientUiAdapter() {}
    /**
     * An absent mod gives an empty Optional and so false; any other version string, older or
     * newer, also counts as unsupported and turns every forwarding method below into a no-op or
     * false.
     */
    public static boolean supported() {
        return FabricLoader.getInstance().getModContainer("voicechat")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()
                        .equals("2.6.24+26.3")).orElse(false);
    }
    public static boolean canToggleMicrophone() {
        return supported() && Svc263Controls.canToggleMicrophone();
    }
    public static boolean canToggleVoiceChat() {
        return supported() && Svc263Controls.canToggleVoiceChat();
    }
    public static void toggleMicrophone() {
        if (supported()) Svc263Controls.toggleMicrophone();
    }
    public static void toggleVoiceChat() {
        if (supported()) Svc263Controls.toggleVoiceChat();
    }
    /**
     * Gives false when the parent is itself one of the voice chat screens, leaving those screens
     * to handle their own keys; the same rule holds for both matches overloads and the mouse
     * shortcut.
     */
    public static boolean shortcut(final KeyEvent event, final Screen parent) {
        return supported() && !permitted(parent)
                && Svc263Controls.shortcut(event, parent);
    }

    public static boolean
    reservesTutorialInput(final KeyEvent event) {
        return supported()
                && Svc263Controls.reservesTutorialInput(event);
    }

    public static boolean
    reservesTutorialInput(final MouseButtonEvent event) {
        return supported()
                && Svc263Controls.reservesTutorialInput(event);
    }
    public static boolean matches(final KeyEvent event,
                                  final Screen parent) {
        return supported() && !permitted(parent)
                && Svc263Controls.matches(event);
    }

    public static boolean matches(final MouseButtonEvent event,
                                  final Screen parent) {
        return supported() && !permitted(parent)
                && Svc263Controls.matches(event);
    }

    public static boolean shortcut(final MouseButtonEvent event,
                                   final Screen parent) {
        return supported() && !permitted(parent)
                && Svc263Controls.shortcut(event, parent);
    }
    /**
     * Without the supported version, the vanilla "unknown key" translation stands in for the talk
     * key.
     */
    public static Component talkKey() {
        return supported() ? Svc263Controls.talkKey() : Component.translatable("key.keyboard.unknown");
    }
    public static String activationMode() { return supported() ? Svc263Controls.activationMode() : "UNAVAILABLE"; }
    /**
     * A null screen is never permitted.
     */
    public static boolean permitted(final Screen screen) {
        return screen != null && SCREENS.contains(screen.getClass().getName());
    }
    /**
     * When unsupported, nothing is recorded, so a later returning finds no owner token and simply
     * passes the requested screen through.
     */
    public static void open(final Screen parent) {
        if (!supported()) return;
        returnTo = parent;
        // The match id is stored only when the parent accepts book gameplay input; validBookReturn
        // later requires this same match to still be in view.
        returnBookMatch = BookGameplayInput.eligible(parent)
                ? ClientGameState.view().matchId() : null;
        returnOwner = ClientRoomSession.token();
        Pinned.open(parent);
    }

    /**
     * Trace: open(A) saves A, then a voice chat screen closes with requested null. If the session
     * token is unchanged and room navigation is required, A is returned and the state cleared. A
     * non-null request passes through with the state kept, so moving between voice chat screens
     * still returns to A at the end.
     */
    public static Screen returning(final Screen previous,
                                   final Screen requested) {
        if (returnOwner != null
                && returnOwner.equals(ClientRoomSession.token())
                && (RoomNavigation.required()
                || returnTo instanceof MatchRecapScreen recap
                && recap.ownsConnection()
                || validBookReturn())) {
            // Only a close (null request) coming from one of the voice chat screens is redirected
            // to the saved parent.
            if (requested == null && permitted(previous)) {
                final Screen parent = returnTo; clear();
                return parent;
            }
            return requested;
        }
        clear(); return requested;
    }

    /**
     * Fails when no book match was recorded, when no view exists, when the match id has changed,
     * or when the saved parent no longer accepts book input.
     */
    private static boolean validBookReturn() {
        final PlayerGameView view = ClientGameState.view();
        return returnBookMatch != null && view != null
                && returnBookMatch.equals(view.matchId())
                && BookGameplayInput.eligible(returnTo);
    }

    public static void clear() {
        returnTo = null; returnOwner = null;
        returnBookMatch = null;
    }
    /**
     * The voice chat mod's screen and onboarding classes are referenced only here, and this code
     * is reached only after supported() has passed.
     */
    private static final class Pinned {
        static void open(final Screen parent) {
            // Pending onboarding takes the parent as its return target; otherwise the main voice
            // chat screen opens, wrapped by RoomNavigation.roomChild around the parent.
            if (OnboardingManager.isOnboarding()) OnboardingManager.startOnboarding(parent);
            else Minecraft.getInstance().gui.setScreen(RoomNavigation.roomChild(parent, new VoiceChatScreen()));
        }
    }
}

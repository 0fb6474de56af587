/*
 * Builds the room's three voice controls in the same centred layout as the footer. When the add-on
 * is supported, the microphone and speaker buttons use the voicechat icon textures; otherwise they
 * are plain text buttons. tick pulls VoiceUiState and swaps icons, labels, tooltips and enabled
 * state. tutorialVisible reports onboarding topics once the settings button is usable.
 */
package net.dornerex.veiled.client.voice;

import java.util.function.Consumer;

import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/** Room voice controls, shown with voice chat icons when the add-on is supported. */
public final class RoomVoiceStrip {
	private final Button microphone;
	private final Button voice;
	private final Button settings;

	private RoomVoiceStrip(Button microphone, Button voice, Button settings) {
		this.microphone = microphone;
		this.voice = voice;
		this.settings = settings;
	}

	public static RoomVoiceStrip add(Screen origin, int width, int y,
			Consumer<AbstractWidget> add) {
		// Same sizing as the footer: width 400 gives three 128-wide buttons starting at x 8.
		int w = Math.max(1, Math.min(140, (width - 16) / 3));
		int x = (width - w * 3) / 2;
		boolean supported = SvcClientUiAdapter.supported();
		// In push-to-talk mode a press opens the voice settings instead of toggling mute;
		// otherwise it toggles only when allowed.
		var microphone = button(supported, x, y, w, "microphone", b -> {
			if (SvcClientUiAdapter.activationMode().equals("PUSH_TO_TALK")) {
				SvcClientUiAdapter.open(origin);
			} else if (SvcClientUiAdapter.canToggleMicrophone()) {
				SvcClientUiAdapter.toggleMicrophone();
			}
		});
		var speaker = button(supported, x + w, y, w, "speaker", b -> {
			if (SvcClientUiAdapter.canToggleVoiceChat()) SvcClientUiAdapter.toggleVoiceChat();
		});
		// The settings button is always plain text; tick sets whether it is active.
		var settings = Button.builder(Component.translatable("screen.veiled.room.voice_controls"),
				b -> SvcClientUiAdapter.open(origin)).bounds(x + 2 * w, y, w, 20).build();
		add.accept(microphone);
		add.accept(speaker);
		add.accept(settings);
		var strip = new RoomVoiceStrip(microphone, speaker, settings);
		strip.tick();
		return strip;
	}

	private static Button button(boolean supported, int x, int y, int w, String icon,
			Button.OnPress action) {
		// The initial label is "mute" for the microphone and "disable" for the speaker; tick
		// overwrites it right after construction.
		MutableComponent message = Component.translatable("screen.veiled.voice."
				+ (icon.equals("microphone") ? "mute" : "disable"));
		// Icon buttons are chosen once at creation, so later support changes only alter enabled
		// state, not the button kind.
		return supported
				? new VoiceIconButton(x, y, w, message,
						Identifier.fromNamespaceAndPath("voicechat", "textures/icons/" + icon + ".png"), action)
				: Button.builder(message, action).bounds(x, y, w, 20).build();
	}

	/** Reports the voice tutorial topics once the settings control is visible and usable. */
	public void tutorialVisible(Screen screen) {
		// Both topics carry the current activation mode, and nothing is reported while settings is
		// hidden or disabled.
		if (!settings.visible || !settings.active) return;
		OnboardingExposure.roomTopic(screen, "voice.setup",
				SvcClientUiAdapter.activationMode());
		OnboardingExposure.roomTopic(screen, "voice.audience",
				SvcClientUiAdapter.activationMode());
	}

	public void tick() {
		var state = VoiceUiState.current();
		// Icon swaps apply only to icon buttons, i.e. when the add-on was supported at creation.
		if (microphone instanceof VoiceIconButton icon) {
			icon.texture(Identifier.fromNamespaceAndPath("voicechat", "textures/icons/"
					+ (state.muted() ? "microphone_off" : "microphone") + ".png"));
		}
		if (voice instanceof VoiceIconButton icon) {
			icon.texture(Identifier.fromNamespaceAndPath("voicechat", "textures/icons/"
					+ (state.disabled() ? "speaker_off" : "speaker") + ".png"));
		}
		// The microphone is usable in push-to-talk mode even without toggle access, since a press
		// then opens settings.
		microphone.active = state.supported() && (state.pushToTalk() || state.microphoneAvailable());
		microphone.setMessage(Component.translatable(state.pushToTalk() ? "screen.veiled.voice.push_to_talk"
				: state.muted() ? "screen.veiled.voice.unmute" : "screen.veiled.voice.mute"));
		microphone.setTooltip(Tooltip.create(state.pushToTalk()
				? Component.translatable("screen.veiled.voice.ptt_binding", SvcClientUiAdapter.talkKey())
				: Component.translatable(microphone.active ? "screen.veiled.voice.microphone_help"
					: "screen.veiled.voice.unavailable")));
		voice.active = state.voiceAvailable();
		voice.setMessage(Component.translatable(state.disabled() ? "screen.veiled.voice.enable"
				: "screen.veiled.voice.disable"));
		// When active, the tooltip repeats the current label.
		voice.setTooltip(Tooltip.create(voice.active
				? voice.getMessage() : Component.translatable("screen.veiled.voice.unavailable")));
		settings.active = state.supported();
	}
}

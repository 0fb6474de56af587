/*
 * Builds a centred row of three equal buttons: microphone toggle, voice chat toggle and voice
 * settings, all wired through SvcClientUiAdapter. add creates them, hands each to the caller's
 * consumer and runs tick once. Afterwards the caller keeps calling tick to refresh the first two
 * buttons' labels, tooltips and enabled state from ClientVoiceStatusBridge; the settings button is
 * kept by neither and set only once.
 */
package net.dornerex.veiled.client.voice;

import java.util.function.Consumer;

import net.dornerex.veiled.infrastructure.voice.ClientVoiceStatusBridge;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Footer with microphone, voice and settings controls for the voice add-on. */
public final class RoomVoiceFooter {
	private final Button microphone;
	private final Button voice;

	private RoomVoiceFooter(Button microphone, Button voice) {
		this.microphone = microphone;
		this.voice = voice;
	}

	public void tick() {
		var state = ClientVoiceStatusBridge.local();
		microphone.active = SvcClientUiAdapter.canToggleMicrophone();
		// In push-to-talk mode the label names push-to-talk and the tooltip shows the talk key,
		// whatever the mute state.
		boolean pushToTalk = SvcClientUiAdapter.activationMode().equals("PUSH_TO_TALK");
		microphone.setMessage(Component.translatable(pushToTalk ? "screen.veiled.voice.push_to_talk"
				: state.muted() ? "screen.veiled.voice.unmute" : "screen.veiled.voice.mute"));
		microphone.setTooltip(Tooltip.create(pushToTalk
				? Component.translatable("screen.veiled.voice.ptt_binding", SvcClientUiAdapter.talkKey())
				: Component.translatable(microphone.active ? "screen.veiled.voice.microphone_help" : "screen.veiled.voice.unavailable")));
		voice.active = SvcClientUiAdapter.canToggleVoiceChat();
		voice.setMessage(Component.translatable(state.disabled() ? "screen.veiled.voice.enable" : "screen.veiled.voice.disable"));
		voice.setTooltip(voice.active ? null : Tooltip.create(Component.translatable("screen.veiled.voice.unavailable")));
	}

	public static RoomVoiceFooter add(Screen screen, int width, int y, Consumer<Button> add) {
		// Example: width 400 gives w = 384/3 = 128 and x = (400-384)/2 = 8; very narrow screens
		// still get width 1.
		int w = Math.max(1, Math.min(140, (width - 16) / 3));
		int x = (width - w * 3) / 2;
		var state = ClientVoiceStatusBridge.local();
		// When the microphone cannot be toggled, the initial label reads push-to-talk; the tick at
		// the end replaces all labels anyway.
		Button mic = Button.builder(Component.translatable(SvcClientUiAdapter.canToggleMicrophone()
				? state.muted() ? "screen.veiled.voice.unmute" : "screen.veiled.voice.mute"
				: "screen.veiled.voice.push_to_talk"), b -> SvcClientUiAdapter.toggleMicrophone())
				.bounds(x, y, w, 20).build();
		mic.active = SvcClientUiAdapter.canToggleMicrophone();
		mic.setTooltip(Tooltip.create(Component.translatable(mic.active ? "screen.veiled.voice.microphone_help"
				: SvcClientUiAdapter.supported() ? "screen.veiled.voice.ptt_help" : "screen.veiled.voice.unavailable")));
		add.accept(mic);
		Button speakers = Button.builder(Component.translatable(state.disabled() ? "screen.veiled.voice.enable" : "screen.veiled.voice.disable"),
				b -> SvcClientUiAdapter.toggleVoiceChat()).bounds(x + w, y, w, 20).build();
		speakers.active = SvcClientUiAdapter.canToggleVoiceChat();
		if (!speakers.active) speakers.setTooltip(Tooltip.create(Component.translatable("screen.veiled.voice.unavailable")));
		add.accept(speakers);
		Button controls = Button.builder(Component.translatable("screen.veiled.room.voice_controls"),
				b -> SvcClientUiAdapter.open(screen)).bounds(x + w * 2, y, w, 20).build();
		// The settings button is enabled only when the add-on is supported and is never refreshed
		// later.
		controls.active = SvcClientUiAdapter.supported();
		add.accept(controls);
		var footer = new RoomVoiceFooter(mic, speakers);
		footer.tick();
		return footer;
	}
}

/*
 * Maps voice controls onto Simple Voice Chat's client managers and key bindings. It toggles
 * microphone mute and voice disablement, routes key and mouse events to those actions or the voice
 * chat screen, and reports the push-to-talk key and activation mode.
 */
package net.dornerex.veiled.client.voice;

import static de.maxhenkel.voicechat.gui.tooltips.MuteTooltipSupplier.canMuteMic;
import static de.maxhenkel.voicechat.voice.client.KeyEvents.KEY_DISABLE;
import static de.maxhenkel.voicechat.voice.client.KeyEvents.KEY_MUTE;
import static de.maxhenkel.voicechat.voice.client.KeyEvents.KEY_PTT;
import static de.maxhenkel.voicechat.voice.client.KeyEvents.KEY_VOICE_CHAT;

import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** Maps semantic voice controls to Simple Voice Chat client actions. */
final class Svc263Controls {
	private Svc263Controls() { }

	/**
	 * Requires a running voice client and that the mic can be muted.
	 */
	static boolean canToggleMicrophone() { return ClientManager.getClient() != null && canMuteMic(); }

	static void toggleMicrophone() {
		if (!canToggleMicrophone()) return;
		ClientPlayerStateManager state = ClientManager.getPlayerStateManager();
		state.setMuted(!state.isMuted());
	}

	static boolean canToggleVoiceChat() { return ClientManager.getPlayerStateManager().canEnable(); }

	static void toggleVoiceChat() {
		ClientPlayerStateManager state = ClientManager.getPlayerStateManager();
		if (state.canEnable()) state.setDisabled(!state.isDisabled());
	}

	/**
	 * Checks mute, then disable, then the voice chat screen key; the first match acts and consumes
	 * the event.
	 */
	static boolean shortcut(KeyEvent event, Screen parent) {
		if (KEY_MUTE.matches(event)) { toggleMicrophone(); return true; }
		if (KEY_DISABLE.matches(event)) { toggleVoiceChat(); return true; }
		if (KEY_VOICE_CHAT.matches(event)) { SvcClientUiAdapter.open(parent); return true; }
		return false;
	}

	/** Whether the input is bound to a voice chat action, push-to-talk included. */
	static boolean reservesTutorialInput(KeyEvent event) {
		// Unlike shortcut, this also counts the push-to-talk binding, so tutorial input never
		// claims it.
		return KEY_PTT.matches(event) || matches(event);
	}

	static boolean reservesTutorialInput(MouseButtonEvent event) {
		return KEY_PTT.matchesMouse(event) || matches(event);
	}

	static boolean matches(KeyEvent event) {
		return KEY_MUTE.matches(event) || KEY_DISABLE.matches(event) || KEY_VOICE_CHAT.matches(event);
	}

	static boolean matches(MouseButtonEvent event) {
		return KEY_MUTE.matchesMouse(event) || KEY_DISABLE.matchesMouse(event)
				|| KEY_VOICE_CHAT.matchesMouse(event);
	}

	static boolean shortcut(MouseButtonEvent event, Screen parent) {
		if (KEY_MUTE.matchesMouse(event)) { toggleMicrophone(); return true; }
		if (KEY_DISABLE.matchesMouse(event)) { toggleVoiceChat(); return true; }
		if (KEY_VOICE_CHAT.matchesMouse(event)) { SvcClientUiAdapter.open(parent); return true; }
		return false;
	}

	static Component talkKey() { return KEY_PTT.getTranslatedKeyMessage(); }

	/**
	 * The mode follows whether mic muting is allowed; callers compare the result with
	 * "PUSH_TO_TALK".
	 */
	static String activationMode() { return canMuteMic() ? "VOICE" : "PUSH_TO_TALK"; }
}

// Stand-in for Simple Voice Chat's mute tooltip helper (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.gui.tooltips;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.config.MicrophoneActivationType;

public final class MuteTooltipSupplier {
    private MuteTooltipSupplier() {
    }

    /** Muting only applies to voice activation; push-to-talk is silent unless the key is held. */
    public static boolean canMuteMic() {
        return VoicechatClient.CLIENT_CONFIG.microphoneActivationType.get() == MicrophoneActivationType.VOICE;
    }
}

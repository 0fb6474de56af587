// Stand-in for Simple Voice Chat's onboarding manager (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.gui.onboarding;

import de.maxhenkel.voicechat.VoicechatClient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class OnboardingManager {
    private OnboardingManager() {
    }

    /** True until the player finished voice chat setup. */
    public static boolean isOnboarding() {
        return !VoicechatClient.CLIENT_CONFIG.onboardingFinished.get();
    }

    public static void startOnboarding(Screen parent) {
        Minecraft.getInstance().gui.setScreen(new IntroductionOnboardingScreen(parent));
    }
}

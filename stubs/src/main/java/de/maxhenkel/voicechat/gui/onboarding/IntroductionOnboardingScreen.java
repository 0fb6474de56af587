// Stand-in for Simple Voice Chat's first onboarding screen (no registry serves it); written from this mod's callers.
package de.maxhenkel.voicechat.gui.onboarding;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The first step of voice chat setup; remembers the screen to return to. */
public class IntroductionOnboardingScreen extends Screen {
    private final Screen previous;

    public IntroductionOnboardingScreen(Screen previous) {
        super(Component.translatable("gui.voicechat.onboarding.title"));
        this.previous = previous;
    }
}

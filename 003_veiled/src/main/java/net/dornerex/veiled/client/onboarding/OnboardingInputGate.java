package net.dornerex.veiled.client.onboarding;

import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.dornerex.veiled.Veiled;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

/**
 * Input guard on every screen, ordered before gameplay dispatch: the caption's own buttons and the
 * skip and replay shortcuts act first while a caption is shown over a screen.
 */
final class OnboardingInputGate {
    /** Same phase id that the menu input dispatch orders itself after. */
    private static final Identifier GUARD = Veiled.id("onboarding_input_guard");

    record Hooks(BooleanSupplier dismiss, BooleanSupplier replay) {
    }

    private OnboardingInputGate() {
    }

    static void register(KeyMapping skip, KeyMapping replay, Hooks hooks) {
        ScreenEvents.BEFORE_INIT.register((client, screen, width, height) -> {
            // Returning false consumes the input, so neither gameplay dispatch nor the screen sees
            // it.
            ScreenKeyboardEvents.allowKeyPress(screen).register(GUARD, (current, event) -> {
                OnboardingCaptionControls controls = controls();
                if (controls != null && controls.focused() && current.getFocused().keyPressed(event)) return false;
                if (OnboardingShortcutPolicy.mayHandle(current, event, skip) && hooks.dismiss().getAsBoolean()) return false;
                return !(OnboardingShortcutPolicy.mayHandle(current, event, replay) && hooks.replay().getAsBoolean());
            });
            ScreenMouseEvents.allowMouseClick(screen).register(GUARD, (current, event) -> {
                OnboardingCaptionControls controls = controls();
                return controls == null || !controls.click(event);
            });
        });
    }

    private static OnboardingCaptionControls controls() {
        OnboardingRuntime runtime = ClientOnboarding.currentRuntime();
        return runtime == null ? null : runtime.controls;
    }
}

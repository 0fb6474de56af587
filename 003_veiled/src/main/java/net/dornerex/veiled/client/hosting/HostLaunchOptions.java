/*
 * Builds the two cycling buttons for sharing mode and admission policy, each labelled from a
 * translation key made of the lowercased enum name and writing choices back through the given
 * consumer.
 */
package net.dornerex.veiled.client.hosting;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dornerex.veiled.client.screen.widgets.CyclingControl;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.hosting.protocol.admission.AdmissionPolicy;
import net.dornerex.veiled.hosting.protocol.session.SharingMode;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/** Shared sharing and admission option controls for host launches. */
final class HostLaunchOptions {
    private HostLaunchOptions() {}

    /**
     * Locale.ROOT keeps the lowercased key the same under every system locale.
     */
    static Button sharing(Supplier<SharingMode> current, Consumer<SharingMode> choose, UiRect bounds) {
        // Offers every SharingMode value, in declaration order, to the control.
        return new CyclingControl<>(List.of(SharingMode.values()), current,
                mode -> Component.translatable("hosting.veiled.sharing."
                        + mode.name().toLowerCase(Locale.ROOT)), choose, bounds).widget();
    }

    static Button admission(Supplier<AdmissionPolicy> current,
                            Consumer<AdmissionPolicy> choose, UiRect bounds) {
        Button button = new CyclingControl<>(List.of(AdmissionPolicy.values()), current,
                policy -> Component.translatable("hosting.veiled.policy."
                        + policy.name().toLowerCase(Locale.ROOT)), choose, bounds).widget();
        // The tooltip is fixed from the policy current at creation, so it follows a change only
        // when the caller rebuilds the button, as the review screen does.
        button.setTooltip(Tooltip.create(Component.translatable("hosting.veiled.policy."
                + current.get().name().toLowerCase(Locale.ROOT) + ".description")));
        return button;
    }
}

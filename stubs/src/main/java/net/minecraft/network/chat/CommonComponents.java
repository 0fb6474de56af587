// Stand-in for Minecraft's CommonComponents (host game, not served by any registry); written from this mod's callers.
package net.minecraft.network.chat;

/** Texts shared by many screens. */
public final class CommonComponents {
    public static final Component GUI_BACK = Component.translatable("gui.back");
    public static final Component OPTION_ON = Component.translatable("options.on");
    public static final Component OPTION_OFF = Component.translatable("options.off");

    private CommonComponents() {
    }

    /** "label: ON/OFF". */
    public static MutableComponent optionStatus(Component label, boolean on) {
        return label.copy().append(": ").append(on ? OPTION_ON : OPTION_OFF);
    }
}

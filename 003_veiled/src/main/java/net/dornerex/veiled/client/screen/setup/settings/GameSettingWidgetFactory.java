/*
 * Builds the editor control for a setting from its type. Booleans and choices get a cycling
 * button, a choice with no allowed values gets a disabled placeholder, and every other type gets a
 * text box. Each editor exposes its current string, checks validity by parsing it with the
 * definition, and takes values pushed from the model through syncFromModel. The text and cycling
 * editors skip onChange for those pushed values, so only user input flows back to the caller.
 * validInput is also what GameSettingDraft uses to judge edited values.
 */
package net.dornerex.veiled.client.screen.setup.settings;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.dornerex.veiled.client.screen.widgets.CyclingControl;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.config.settings.GameSettingDefinition;
import net.dornerex.veiled.config.settings.GameSettingType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

public final class GameSettingWidgetFactory {
    private GameSettingWidgetFactory() {}

    public interface SettingValueEditor {
        String value();

        boolean valid();

        AbstractWidget widget();

        /**
         * Pushes a value from the model into the widget. The text and cycling editors here skip an
         * equal value and never report the push through onChange.
         */
        void syncFromModel(String value);

        /**
         * The default only toggles active; the text editor also toggles editing, and the
         * placeholder stays disabled.
         */
        default void setEnabled(boolean enabled) {
            widget().active = enabled;
        }
    }

    static boolean validInput(GameSettingDefinition definition, String raw) {
        try {
            var parsed = definition.parse(raw);
            // Any runtime exception from parse counts as invalid. A result that parses to a Double
            // must also be finite, so NaN and infinities are rejected.
            return !(parsed instanceof Double number) || Double.isFinite(number);
        } catch (RuntimeException invalid) {
            return false;
        }
    }

    public static SettingValueEditor create(
        GameSettingDefinition definition,
        String initialValue,
        int x,
        int y,
        int width,
        Consumer<String> onChange
    ) {
        // Built from corner coordinates (x, y) to (x + width, y + 20), whereas Button bounds take
        // a width.
        var bounds = new UiRect(x, y, x + width, y + 20);
        if (definition.type() == GameSettingType.BOOLEAN) {
            // Cycles false then true. The stored string is read with Boolean.parseBoolean, so
            // anything other than "true", in any case, shows as false. Picks are written back with
            // toString.
            return new CyclingEditor<>(definition, initialValue, List.of(false, true),
                Boolean::parseBoolean, Object::toString,
                selected -> Component.translatable(selected
                    ? "screen.veiled.settings.enabled"
                    : "screen.veiled.settings.disabled"), onChange, bounds);
        }
        if (definition.type() == GameSettingType.CHOICE) {
            if (definition.allowedValues().isEmpty()) {
                var unavailable = Button.builder(
                    Component.translatable("screen.veiled.settings.no_choices"), button -> {})
                    .bounds(x, y, width, 20).build();
                unavailable.active = false;
                return new SettingValueEditor() {
                    // Keeps the model's value even though the user cannot change it, so value()
                    // still reports what syncFromModel last pushed.
                    private String currentValue = initialValue;

                    @Override
                    public String value() {
                        return currentValue;
                    }

                    @Override
                    public void syncFromModel(String value) {
                        currentValue = value;
                    }

                    @Override
                    public boolean valid() {
                        // Never reports valid.
                        return false;
                    }

                    @Override
                    public AbstractWidget widget() {
                        return unavailable;
                    }

                    @Override
                    public void setEnabled(boolean enabled) {
                        // Ignores the argument and stays inactive.
                        unavailable.active = false;
                    }
                };
            }
            // Choice strings are used unchanged in both directions, and labels come from
            // GameSettingText.choice.
            return new CyclingEditor<>(definition, initialValue, definition.allowedValues(),
                Function.identity(), Function.identity(),
                selected -> GameSettingText.choice(definition, selected), onChange, bounds);
        }

        var field = new EditBox(Minecraft.getInstance().font, x, y, width, 20,
            Component.translatable(GameSettingText.labelKey(definition)));
        // The length limit is set before the initial value is placed.
        field.setMaxLength(256);
        field.setValue(initialValue);
        GameSettingText.tooltip(definition).ifPresent(text -> field.setTooltip(Tooltip.create(text)));
        return new TextEditor(definition, field, onChange);
    }

    private static final class TextEditor implements SettingValueEditor {
        private final GameSettingDefinition definition;
        private final EditBox field;
        /**
         * Stays true while syncFromModel writes to the field, so the responder can tell model
         * pushes from typing.
         */
        private boolean syncing;

        TextEditor(GameSettingDefinition definition, EditBox field, Consumer<String> onChange) {
            this.definition = definition;
            this.field = field;
            // The responder runs on every text change; only changes made outside a sync reach
            // onChange.
            field.setResponder(value -> {
                if (!syncing) onChange.accept(value);
            });
        }

        @Override
        public String value() {
            return field.getValue();
        }

        @Override
        public boolean valid() {
            return validInput(definition, value());
        }

        @Override
        public AbstractWidget widget() {
            return field;
        }

        @Override
        public void setEnabled(boolean enabled) {
            field.active = enabled;
            field.setEditable(enabled);
        }

        @Override
        public void syncFromModel(String value) {
            // An equal value needs no write, so the responder is not triggered.
            if (field.getValue().equals(value)) return;
            syncing = true;
            // finally clears the flag even if setValue throws, otherwise later typing would never
            // reach onChange.
            try {
                field.setValue(value);
            } finally {
                syncing = false;
            }
        }
    }

    private static final class CyclingEditor<T> implements SettingValueEditor {
        private final GameSettingDefinition definition;
        private final Button widget;
        private final CyclingControl<T> control;
        /**
         * The string is the source of truth; the control reads its selection by parsing it each
         * time.
         */
        private String value;

        CyclingEditor(
            GameSettingDefinition definition,
            String initial,
            List<T> choices,
            Function<String, T> parse,
            Function<T, String> encode,
            Function<T, Component> label,
            Consumer<String> onChange,
            UiRect bounds
        ) {
            this.definition = definition;
            value = initial;
            // On a user pick the encoded string is stored before onChange runs, so value() already
            // returns the new choice inside the callback.
            control = new CyclingControl<>(choices, () -> parse.apply(value), label, selected -> {
                value = encode.apply(selected);
                onChange.accept(value);
            }, bounds);
            widget = control.widget();
            GameSettingText.tooltip(definition).ifPresent(text -> widget.setTooltip(Tooltip.create(text)));
        }

        @Override
        public String value() {
            return value;
        }

        @Override
        public boolean valid() {
            return validInput(definition, value);
        }

        @Override
        public AbstractWidget widget() {
            return widget;
        }

        @Override
        public void syncFromModel(String value) {
            if (this.value.equals(value)) return;
            this.value = value;
            // The control re-reads the new value through its supplier; onChange is not called for
            // model pushes.
            control.refresh();
        }
    }
}

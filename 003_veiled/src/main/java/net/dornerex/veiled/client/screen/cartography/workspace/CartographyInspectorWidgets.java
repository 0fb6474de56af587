package net.dornerex.veiled.client.screen.cartography.workspace;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Client-local reusable inspector widget builder for Cartography Editor.
 * Manages layout/scrolling of standard UI elements (captions, buttons, fields) inside the inspector content region.
 */
final class CartographyInspectorWidgets {
    /**
     * Field validation metadata.
     */
    private record FieldValidation(EditBox box, Predicate<String> valid, String message, int y) {
    }

    /**
     * Caption text drawn at a fixed position.
     */
    private record Caption(String text, int x, int y, int color) {
    }

    /**
     * Identifies a field by its owner and key, not by the EditBox, so focus can move to the
     * matching new box after clear() and a rebuild. The owner is the form host's values map for
     * local fields and the form draft otherwise.
     */
    private record FieldIdentity(Object owner, String key) {
    }

    private final CartographyInspectorFormHost formHost;
    private final Consumer<AbstractWidget> register;
    private final List<Caption> captions = new ArrayList<>();
    private final List<EditBox> fields = new ArrayList<>();
    /**
     * Keyed by EditBox instance, using reference identity rather than equals.
     */
    private final IdentityHashMap<EditBox, FieldIdentity> identities = new IdentityHashMap<>();
    private final List<FieldValidation> validations = new ArrayList<>();
    /**
     * clear() does not reset this, so the remembered focus survives a rebuild.
     */
    private FieldIdentity focused;

    /**
     * Layout bounding box.
     */
    private UiRect bounds;

    /**
     * Client font renderer.
     */
    private Font font;

    /**
     * Current vertical rendering coordinate.
     */
    private int row;

    /**
     * Current vertical scroll position.
     */
    private int scroll;

    /**
     * Current content height.
     */
    private int contentHeight;

    /**
     * Constructs the client inspector widget builder.
     *
     * @param formHost Client layout form host interface.
     * @param register Widget registration callback.
     */
    CartographyInspectorWidgets(CartographyInspectorFormHost formHost, Consumer<AbstractWidget> register) {
        this.formHost = formHost;
        this.register = register;
    }

    /**
     * Remembers the identity of the edit box currently owning keyboard focus.
     *
     * @param focus Currently focused widget.
     */
    void rememberFocus(Object focus) {
        // Null when the focused object is not one of this builder's edit boxes.
        focused = identities.get(focus);
    }

    /**
     * Clears all inspector widgets and resets field mappings.
     */
    void clear() {
        captions.clear();
        fields.clear();
        validations.clear();
        identities.clear();
    }

    /**
     * @return Edit box that should own keyboard focus after a context rebuild.
     */
    EditBox focusedField() {
        if (focused == null) {
            return null;
        }
        // First field with the same owner and key, or null when the rebuilt form has none.
        return fields.stream()
                .filter(field -> sameField(focused, identities.get(field)))
                .findFirst()
                .orElse(null);
    }

    private boolean sameField(FieldIdentity left, FieldIdentity right) {
        // Owners are compared by reference. right is null for a field without an identity.
        return right != null && left.owner() == right.owner() && left.key().equals(right.key());
    }

    /**
     * Begins widget layout generation.
     *
     * @param bounds Layout bounding box.
     * @param font   Client font renderer.
     */
    void begin(UiRect bounds, Font font) {
        this.bounds = bounds;
        this.font = font;
        // Content starts 20 pixels below the top and moves up by the scroll. Example: top 40,
        // scroll 30 gives a first row at 30.
        row = bounds.top() + 20 - scroll;
    }

    /**
     * Finalizes widget layout generation and calculates scroll height.
     */
    void finish() {
        // Adds the scroll back, so the height does not depend on scroll position. Example: top 40,
        // scroll 30, final row 230 gives 220.
        contentHeight = row + scroll - bounds.top();
    }

    /**
     * Resets scroll position to top.
     */
    void resetScroll() {
        scroll = 0;
    }

    /**
     * Scrolls layout vertically.
     *
     * @param amount Scroll delta.
     */
    void scroll(double amount) {
        // One unit is 24 pixels, one button row, and positive amounts move toward the top. The
        // limit comes from the last finish() and needs begin() to have set bounds. Example:
        // content 220, height 150 gives a maximum of 82.
        scroll = Math.clamp(scroll - (int) (amount * 24), 0, Math.max(0, contentHeight - bounds.height() + 12));
    }

    /**
     * Checks if an edit box is registered.
     *
     * @param field Edit box field.
     * @return True, if registered.
     */
    boolean contains(EditBox field) {
        return fields.contains(field);
    }

    /**
     * Adds a widget as a row (incrementing row offset).
     *
     * @param widget Widget element.
     */
    void addRow(AbstractWidget widget) {
        // Shown only when the whole 20-pixel row lies between top+18 and bottom-4. Rows partly
        // scrolled out are hidden, not clipped.
        widget.visible = row >= bounds.top() + 18 && row + 20 <= bounds.bottom() - 4;
        register.accept(widget);
        row += 24;
    }

    /**
     * Gets current vertical row coordinate.
     *
     * @return Row coordinates.
     */
    int row() {
        return row;
    }

    /**
     * Adds a caption text label.
     *
     * @param text Caption text.
     */
    void caption(String text) {
        captions.add(new Caption(text, bounds.left() + 6, row, 0xFFDCCDA7));
        row += 16;
    }

    /**
     * Adds a translatable action button.
     *
     * @param key    Translation key.
     * @param action Button press callback.
     */
    void action(String key, Runnable action) {
        // Width never drops below 16 for narrow bounds.
        Button button = Button.builder(Component.translatable(key), ignored -> action.run())
                .bounds(bounds.left() + 6, row, Math.max(16, bounds.width() - 12), 20).build();
        button.setTooltip(Tooltip.create(Component.translatable(key)));
        register.accept(button);
        button.visible = row >= bounds.top() + 18 && row + 20 <= bounds.bottom() - 4;
        row += 24;
    }

    /**
     * Adds a translatable local edit field.
     *
     * @param key    Translation key.
     * @param value  Initial value.
     * @param max    Max length.
     * @param valid  Validator expression.
     * @return Local edit box.
     */
    EditBox localField(String key, String value, int max, Predicate<String> valid) {
        EditBox field = fieldAt(null, key, value, max, valid, bounds.left() + 6, bounds.width() - 12, row);
        // 50 pixels per field: caption, box at +16 to +34, validation message at +38, and a gap.
        row += 50;
        return field;
    }

    /**
     * Adds an edit field for standard inspector forms.
     *
     * @param drafts Form draft.
     * @param key    Translation key.
     * @param value  Initial value.
     * @param max    Max length.
     * @param valid  Validator expression.
     */
    void addInspectorField(CartographyEditorForms.FormDraft drafts, String key, String value, int max,
                           Predicate<String> valid) {
        fieldAt(drafts, key, value, max, valid, bounds.left() + 6, bounds.width() - 12, row);
        row += 50;
    }

    /**
     * Core field creator and form binder.
     */
    private EditBox fieldAt(CartographyEditorForms.FormDraft drafts, String key, String value, int max,
                            Predicate<String> valid, int x, int width, int y) {
        captions.add(new Caption(Component.translatable(key).getString(), x, y, 0xFFDCCDA7));
        if (drafts != null) {
            // Only form drafts track the initial value.
            drafts.registerField(key, value);
        }
        EditBox field = new EditBox(font, x, y + 16, width, 18, Component.translatable(key));
        field.setMaxLength(max);
        Map<String, String> values = formHost.values();
        if (drafts == null) {
            // putIfAbsent keeps text already typed across rebuilds; the initial value is used only
            // the first time.
            values.putIfAbsent(key, value);
            field.setValue(values.get(key));
        } else {
            field.setValue(drafts.value(key));
            // Draft fields are read-only while the draft is pending.
            field.setEditable(!drafts.pending());
        }
        // Every edit is written back to its store, and the text turns red while invalid.
        field.setResponder(text -> {
            if (drafts == null) {
                values.put(key, text);
            } else {
                drafts.setValue(key, text);
            }
            field.setTextColor(valid.test(text) ? 0xFFE0E0E0 : 0xFFFF8888);
        });
        // setValue ran before the responder was attached, so the initial color is set explicitly.
        field.setTextColor(valid.test(field.getValue()) ? 0xFFE0E0E0 : 0xFFFF8888);
        // Visibility is tested on the box's rows (y+16 to y+34), not on its caption.
        field.visible = y + 16 >= bounds.top() + 18 && y + 34 <= bounds.bottom() - 4;
        fields.add(field);
        identities.put(field, new FieldIdentity(drafts == null ? values : drafts, key));
        register.accept(field);
        // First match wins. For example, "scale_max" gives number_required, not bounds_required,
        // and any key ending in "color" gives color_required.
        String error = key.endsWith("color") ? "color_required"
                : key.contains("scale_") || key.contains("shear_") || key.contains("origin_")
                || key.contains("offset_") ? "number_required"
                : key.endsWith("page_width") || key.endsWith("page_height") ? "dimension_required"
                : key.contains("min_") || key.contains("max_") ? "bounds_required"
                : key.endsWith("priority") ? "integer_required"
                : "required";
        validations.add(new FieldValidation(field, valid, "screen.veiled.cartography." + error, y + 38));
        field.setTooltip(Tooltip.create(Component.translatable("screen.veiled.cartography." + error)));
        return field;
    }

    /**
     * Adds a literal text action button.
     *
     * @param literal Display text.
     * @param action  Button press callback.
     */
    void actionLiteral(String literal, Runnable action) {
        Button button = Button.builder(Component.literal(font.plainSubstrByWidth(literal, bounds.width() - 24)),
                        ignored -> action.run())
                .bounds(bounds.left() + 6, row, bounds.width() - 12, 20).build();
        register.accept(button);
        button.visible = row >= bounds.top() + 18 && row + 20 <= bounds.bottom() - 4;
        row += 24;
    }

    /**
     * Adds buttons to either keep the local form edits or reload the form from the current data.
     */
    void conflict(CartographyEditorForms.FormKey key, Supplier<Object> currentData, long revision, Runnable clearErrors,
                  Consumer<Object> reconcilePage, Runnable rebuild) {
        action("screen.veiled.cartography.keep_local_form", () -> {
            // The target is read when the button is clicked, not when the form is built.
            Object target = currentData.get();
            formHost.forms().keepLocal(key, target, revision);
            reconcilePage.accept(target);
        });
        action("screen.veiled.cartography.reload_form", () -> {
            // Reload order: clear errors, reload, rebuild, then reconcile the page. Keep-local
            // does not rebuild.
            clearErrors.run();
            Object target = currentData.get();
            formHost.forms().reload(key, target, revision);
            rebuild.run();
            reconcilePage.accept(target);
        });
    }

    /**
     * Renders the captions and field validation messages.
     *
     * @param graphics Client graphics context.
     * @param mouseX   Mouse screen coordinate X.
     * @param mouseY   Mouse screen coordinate Y.
     */
    void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (Caption caption : captions) {
            int maxWidth = bounds.width() - 12;
            graphics.text(font, font.plainSubstrByWidth(caption.text(), maxWidth), caption.x(), caption.y(), caption.color(), false);
            // A full-text tooltip appears only when the caption was cut and the mouse is over its
            // line.
            if (font.width(caption.text()) > maxWidth && mouseX >= caption.x() && mouseX < bounds.right() - 6
                    && mouseY >= caption.y() && mouseY < caption.y() + font.lineHeight) {
                graphics.setTooltipForNextFrame(font, Component.literal(caption.text()), mouseX, mouseY);
            }
        }
        for (FieldValidation validation : validations) {
            // Validity is checked again every frame, so messages follow the current text.
            if (!validation.valid().test(validation.box().getValue())) {
                graphics.text(font,
                        font.plainSubstrByWidth(Component.translatable(validation.message()).getString(), bounds.width() - 12),
                        bounds.left() + 6, validation.y(), 0xFFFF8888, false);
            }
        }
    }
}

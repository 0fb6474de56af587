/*
 * Keeps a fixed pool of sixteen hidden buttons that give keyboard focus and activation to the
 * clickable links in laid-out letter text. The owner installs the buttons once. Each extract call
 * then rebinds the slots whose action is still on screen, hands free slots to new actions, and
 * outlines the focused link. Pressing a button passes its bound action to the consumer given at
 * construction.
 */
package net.dornerex.veiled.client.screen.book;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.dornerex.veiled.client.screen.letters.model.LetterAction;
import net.dornerex.veiled.client.screen.widgets.UiRect;
import net.dornerex.veiled.client.setup.ClientBookReferenceState;
import net.dornerex.veiled.presentation.text.GameTerm;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Exclusively owns keyboard links derived from the currently laid-out letter content. */
public final class LetterLinkFocus {
    /**
     * Caps how many links can be reachable at once; geometry entries beyond the free slots get no
     * button.
     */
    private static final int MAX_VISIBLE_LINKS = 16;
    private final List<Link> links = new ArrayList<>();

    public LetterLinkFocus(Consumer<LetterAction> activate) {
        for (int index = 0; index < MAX_VISIBLE_LINKS; index++) links.add(new Link(activate));
    }

    /**
     * Run once, so that the owner's widget list holds every slot; slots are later shown or hidden,
     * never added or removed.
     */
    public void install(Consumer<Button> add) {
        links.forEach(link -> add.accept(link.widget));
    }

    public void clear() { links.forEach(Link::clear); }

    /** Clears stale layout capabilities without dropping the focus of an exposed widget. */
    public void layoutChanged() { links.forEach(Link::hide); }

    /**
     * Matches only active slots, so a slot hidden by layoutChanged is not found until extract
     * rebinds it; returns null when no slot serves the action.
     */
    public Button widget(LetterAction target) {
        return links.stream()
                .filter(link -> link.widget.active && target.equals(link.target))
                .findFirst()
                .map(link -> link.widget)
                .orElse(null);
    }

    public void extract(GuiGraphicsExtractor graphics, Map<LetterAction, List<UiRect>> geometry) {
        for (Link link : links) {
            // Hidden slots whose action is still present are rebound to the same action, which
            // keeps their focus; all other slots are cleared and lose focus.
            if (link.target != null && geometry.containsKey(link.target)) link.bind(link.target);
            else link.clear();
        }
        for (var entry : geometry.entrySet()) {
            Button button = widget(entry.getKey());
            if (button == null) {
                Link unused = links.stream().filter(link -> !link.widget.active).findFirst().orElse(null);
                // Once all sixteen slots are taken, the remaining entries get neither a button nor
                // an outline.
                if (unused == null) return;
                unused.bind(entry.getKey());
                button = unused.widget;
            }
            if (!button.isFocused()) continue;
            for (UiRect bounds : entry.getValue()) graphics.outline(bounds.left(), bounds.top(), bounds.width(), bounds.height(), 0xFF724619);
        }
    }

    private static final class Link {
        final Button widget;
        LetterAction target;

        /**
         * The press handler reads target at press time, so the button activates whatever action
         * the slot is bound to at that moment.
         */
        Link(Consumer<LetterAction> activate) {
            widget = Button.builder(Component.empty(), button -> {
                if (target != null) activate.accept(target);
            }).bounds(0, 0, 0, 0).build();
            clear();
        }

        void hide() {
            widget.visible = false;
            widget.active = false;
        }

        void clear() {
            hide();
            widget.setFocused(false);
            target = null;
        }

        void bind(LetterAction action) {
            // Focus is dropped only when the slot switches to a different action.
            if (!action.equals(target)) widget.setFocused(false);
            target = action;
            widget.setMessage(label(action));
            widget.visible = true;
            widget.active = true;
        }
    }

    private static Component label(LetterAction action) {
        return switch (action) {
            case LetterAction.OpenRole open -> referenceName(open.roleId());
            case LetterAction.OpenTerm open -> referenceName("term:" + open.termId());
            case LetterAction.OpenGrimoire ignored -> Component.translatable(GameTerm.GRIMOIRE.nameTranslationKey());
        };
    }

    /**
     * With no known reference, the raw id is shown without its five-character term prefix, e.g.
     * "term:x" shows as "x".
     */
    private static Component referenceName(String id) {
        return ClientBookReferenceState.role(id)
                .map(role -> Component.translatable(role.name()))
                .orElseGet(() -> Component.literal(id.startsWith("term:") ? id.substring(5) : id));
    }
}

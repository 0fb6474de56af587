/*
 * Runs the item popup of a VeiledInventoryMenu. It resolves the definition from the item in the
 * source slot and the current page's container slots, lays it out, moves the popup storage slots
 * onto their cells, and draws the popup with paging arrows, a page label and a short-lived
 * rejection message. reject sets that message, tick counts it down and clearFeedback drops it. The
 * static hit-test helpers work on the same layout so that clicks match what is drawn.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.ArrayList;
import java.util.List;

import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.SlotPositionAccess;
import net.dornerex.veiled.config.model.VeiledTicks;
import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;

final class ItemPopupPresenter {
    /**
     * The message is drawn only while it is set and the tick count is positive.
     */
    private Component popupFeedback;
    private int popupFeedbackTicks;

    void clearFeedback() {
        popupFeedback = null;
        popupFeedbackTicks = 0;
    }

    void reject(String translationKey) {
        popupFeedback = Component.translatable(translationKey);
        // Three seconds in ticks; toIntExact throws if the value does not fit in an int.
        popupFeedbackTicks = Math.toIntExact(VeiledTicks.seconds(3L));
    }

    void tick() {
        // Counts down only while positive, and clears the message on the tick that reaches zero.
        if (popupFeedbackTicks > 0 && --popupFeedbackTicks == 0) {
            popupFeedback = null;
        }
    }

    void extract(
            GuiGraphicsExtractor graphics,
            Font font,
            VeiledInventoryMenu menu,
            Player player,
            int width,
            int height,
            int leftPos,
            int topPos,
            int mouseX,
            int mouseY
    ) {
        ItemPopupDefinition definition = definition(menu);
        if (definition == null) {
            return;
        }
        ItemPopupLayout layout = layout(menu, player, width, height, definition);
        // Slots are repositioned every frame before drawing, so their click areas always follow
        // the current layout.
        positionSlots(menu, leftPos, topPos, layout, definition);
        List<Boolean> emptyStorageCells = new ArrayList<>();
        for (ItemPopupDefinition.PopupCell cell : definition.cells()) {
            if (cell instanceof ItemPopupDefinition.PopupCell.Storage) {
                // One entry per storage cell in cell order; the running list size is the popup
                // slot index, matching storageIndex in positionSlots.
                emptyStorageCells.add(menu.popupSlot(emptyStorageCells.size()).getItem().isEmpty());
            }
        }
        ItemPopupRenderer.extract(graphics, layout, definition, emptyStorageCells);
        ItemPopupRenderer.extractTooltip(graphics, layout, definition, menu, mouseX, mouseY);
        // Kinds not listed get no onboarding topic.
        String topic = switch (definition.itemKind()) {
            case CAMERA -> "camera.equipment";
            case CONTRACT -> "document.contract";
            case LAST_WILL -> "document.will";
            case TORN_PAGE -> "document.seal";
            case FINGERPRINT_POWDER -> "item.fingerprints";
            default -> null;
        };
        if (topic != null) {
            OnboardingExposure.participantTopic(
                    Minecraft.getInstance().gui.screen(),
                    topic,
                    menu.popupSourceItemId()
            );
        }
        // Arrows and the page label appear only when the menu has more than one page.
        boolean paged = menu.popupPageCount() > 1;
        if (paged) {
            graphics.text(
                    font,
                    Component.literal("‹"),
                    layout.x() - 9,
                    layout.y() + 7,
                    -1,
                    false
            );
            graphics.text(
                    font,
                    Component.literal("›"),
                    layout.x() + layout.width() + 2,
                    layout.y() + 7,
                    -1,
                    false
            );
            Component page = Component.translatable(
                    "screen.veiled.folder.page",
                    menu.popupPage() + 1,
                    menu.popupPageCount()
            );
            int pageWidth = font.width(page);
            graphics.text(
                    font,
                    page,
                    layout.x() + (layout.width() - pageWidth) / 2,
                    layout.y() - font.lineHeight - 1,
                    0xFFE4D7BA,
                    true
            );
        }
        if (popupFeedback != null && popupFeedbackTicks > 0) {
            // The wrap width is at most 200 and at least 1; a screen width of 180 gives 164.
            int availableWidth = Math.max(1, Math.min(200, width - 16));
            List<FormattedCharSequence> lines = font.split(popupFeedback, availableWidth);
            // The text starts at the popup's x but is shifted left if it would overrun the right
            // margin, and never starts before 8.
            int textX = Math.max(
                    8,
                    Math.min(layout.x(), width - availableWidth - 8)
            );
            int textY = layout.y() - lines.size() * font.lineHeight - 4;
            if (paged) {
                // Extra room is left for the page label that sits above a paged popup.
                textY -= font.lineHeight + 2;
            }
            // Not enough room above the popup: show the feedback below it instead
            if (textY < 4) {
                textY = layout.y() + 26;
            }
            for (FormattedCharSequence line : lines) {
                graphics.text(font, line, textX, textY, 0xFFFFAA66, true);
                textY += font.lineHeight;
            }
        }
    }

    ItemPopupDefinition definition(VeiledInventoryMenu menu) {
        if (!menu.isPopupOpen()) {
            return null;
        }
        // Guards against a source index outside the menu before it is read.
        int sourceSlot = menu.popupSourceMenuSlot();
        if (sourceSlot < 0 || sourceSlot >= menu.slots.size()) {
            return null;
        }
        return ItemPopupDefinition.forPage(
                VeiledItems.kind(menu.getSlot(sourceSlot).getItem().getItem()),
                menu.popupContainerSlots()
        );
    }

    ItemPopupLayout layout(
            VeiledInventoryMenu menu,
            Player player,
            int width,
            int height,
            ItemPopupDefinition definition
    ) {
        int sourceSlot = menu.popupSourceMenuSlot();
        // Menu slot 9 is treated as the offhand and every other source as a hotbar index, so a
        // source outside 0 to 9 makes forHotbarSlot throw.
        return sourceSlot == 9
                ? ItemPopupLayout.forOffhand(width, height, player.getMainArm(), definition.cells().size())
                : ItemPopupLayout.forHotbarSlot(width, height, sourceSlot, definition.cells().size());
    }

    void positionSlots(
            VeiledInventoryMenu menu,
            int leftPos,
            int topPos,
            ItemPopupLayout layout,
            ItemPopupDefinition definition
    ) {
        int storageIndex = 0;
        for (ItemPopupDefinition.PopupCell cell : definition.cells()) {
            if (!(cell instanceof ItemPopupDefinition.PopupCell.Storage)) {
                continue;
            }
            Slot slot = menu.popupSlot(storageIndex);
            ((SlotPositionAccess) slot).veiled$setPosition(
                    layout.cellX(definition.cells().indexOf(cell)) + 2 - leftPos,
                    layout.cellY() + 3 - topPos
            );
            storageIndex++;
        }
    }

    static boolean containsPopup(ItemPopupLayout layout, double x, double y) {
        // Adds a 12-pixel margin on the sides and top to cover the arrows and the page label, and
        // extends 22 pixels down from the popup top.
        return x >= layout.x() - 12
                && x < layout.x() + layout.width() + 12
                && y >= layout.y() - 12
                && y < layout.y() + 22;
    }

    static int popupPageDirection(ItemPopupLayout layout, double x, double y) {
        // The arrow zones are 12-pixel strips beside the popup within its 22-pixel row; -1 means
        // the previous page and 1 the next.
        if (y < layout.y() || y >= layout.y() + 22) {
            return 0;
        }
        if (x >= layout.x() - 12 && x < layout.x()) {
            return -1;
        }
        if (x >= layout.x() + layout.width() && x < layout.x() + layout.width() + 12) {
            return 1;
        }
        return 0;
    }

    static int popupCellAt(ItemPopupLayout layout, double x, double y) {
        if (x < layout.x() + 1
                || x >= layout.x() + layout.width() - 1
                || y < layout.y()
                || y >= layout.y() + 20) {
            return -1;
        }
        // Excludes the border pixel; for x = layout.x() + 45, (45 - 1) / 20 = 2.2 truncates to
        // cell 2.
        int index = (int) ((x - layout.x() - 1.0) / 20.0);
        return index >= 0 && index < layout.cellCount() ? index : -1;
    }
}

/*
 * Draws the small popup strip shown over an item and picks the tooltip for whatever part of it is
 * under the pointer. updateCameraInfo fills a static cache of camera attachment payloads, keyed by
 * camera id, that extractTooltip reads when describing camera storage slots. extract paints the
 * strip as a left cap, one middle tile per cell, a right cap and an arrow, then overlays
 * placeholder sprites on empty storage cells and a one-character label on each action cell. Both
 * methods walk the cells in definition order and keep a separate running count of storage cells,
 * so the nth storage cell lines up with the menu's nth popup slot and the nth empty flag.
 */
package net.dornerex.veiled.client.screen.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.item.definitions.ItemContainerService;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.dornerex.veiled.network.payload.inventory.CameraAttachmentInfoPayload;
import net.dornerex.veiled.server.item.inventory.VeiledInventoryMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class ItemPopupRenderer {
    /**
     * LinkedHashMap keeps insertion order, so the first key its iterator returns is the camera
     * that was inserted earliest; the map is static and shared by every screen on the client.
     */
    private static final LinkedHashMap<UUID, CameraAttachmentInfoPayload> CAMERA_INFO = new LinkedHashMap<>();
    private static final Identifier LEFT = Veiled.id("ui/item_popup/left");
    private static final Identifier MIDDLE = Veiled.id("ui/item_popup/middle");
    private static final Identifier RIGHT = Veiled.id("ui/item_popup/right");
    private static final Identifier ARROW = Veiled.id("ui/item_popup/arrow");

    private ItemPopupRenderer() {
    }

    public static void updateCameraInfo(CameraAttachmentInfoPayload payload) {
        // Putting an id that is already cached replaces the payload but keeps the entry's original
        // position, so a camera that is refreshed often can still be the first one evicted.
        CAMERA_INFO.put(payload.cameraId(), payload);
        // Evict the oldest entries so at most 64 cameras stay cached.
        while (CAMERA_INFO.size() > 64) CAMERA_INFO.remove(CAMERA_INFO.keySet().iterator().next());
    }

    public static void extractTooltip(
            GuiGraphicsExtractor graphics,
            ItemPopupLayout layout,
            ItemPopupDefinition definition,
            VeiledInventoryMenu menu,
            int mouseX,
            int mouseY
    ) {
        // A negative result means no popup cell is under the pointer, and the read-document check
        // is then skipped.
        int cell = ItemPopupPresenter.popupCellAt(layout, mouseX, mouseY);
        if (cell >= 0
                && definition.cells().get(cell) instanceof ItemPopupDefinition.PopupCell.Action action
                && action.actionId().equals("read_document")) {
            graphics.setTooltipForNextFrame(Minecraft.getInstance().font, Component.translatable("document.veiled.read.action"), mouseX, mouseY);
            return;
        }
        // Popups for any other item kind get only the read-document hint, never slot tooltips.
        if (definition.itemKind() != ItemKind.CAMERA) return;
        var cameraId = menu.popupSourceItemId();
        // info stays null when the menu has no source item id or no payload has arrived for it
        // yet; filled slots then show only the item name.
        var info = cameraId == null ? null : CAMERA_INFO.get(cameraId);
        // Counts storage cells only, so that it indexes the menu's popup slots and not the full
        // cell list.
        int storageIndex = 0;
        for (int cellIndex = 0; cellIndex < definition.cells().size(); cellIndex++) {
            if (definition.cells().get(cellIndex) instanceof ItemPopupDefinition.PopupCell.Storage storage) {
                // The 16 by 16 slot box sits 2 pixels right of the cell and 3 down, the same
                // offsets extract uses for placeholders; with cellX 100 and cellY 40 it covers x
                // 102 to 117 and y 43 to 58.
                int slotX = layout.cellX(cellIndex) + 2;
                int slotY = layout.cellY() + 3;
                // The slot index is advanced before the hit test so that cells skipped by the
                // continue still consume their slot.
                ItemStack stack = menu.popupSlot(storageIndex++).getItem();
                if (mouseX < slotX || mouseX >= slotX + 16 || mouseY < slotY || mouseY >= slotY + 16) continue;
                Component tooltip;
                if (stack.isEmpty()) {
                    // An empty slot tells the player which category it accepts; categories without
                    // a dedicated key get the generic empty text.
                    tooltip = Component.translatable(switch (storage.category()) {
                        case LENS -> "screen.veiled.camera.popup.accepts_lens";
                        case FILM -> "screen.veiled.camera.popup.accepts_film";
                        case FLASHBULB -> "screen.veiled.camera.popup.accepts_flash";
                        default -> "screen.veiled.camera.popup.empty";
                    });
                } else {
                    tooltip = stack.getHoverName();
                    if (info != null) {
                        var component = switch (storage.category()) {
                            // A minimum focal length of zero or less is read as no lens data, and
                            // nothing is appended.
                            case LENS -> info.lensMinimumMm() > 0
                                    ? Component.translatable("screen.veiled.camera.popup.focal_range", info.lensMinimumMm(), info.lensMaximumMm())
                                    : Component.empty();
                            // Zero remaining exposures still produces a film line; only negative
                            // counts suppress it.
                            case FILM -> info.remainingExposures() >= 0
                                    ? Component.translatable("screen.veiled.camera.popup.film_state", info.filmType(), info.remainingExposures())
                                    : Component.empty();
                            case FLASHBULB -> info.flashInstalled()
                                    ? Component.translatable("screen.veiled.camera.popup.flash_installed")
                                    : Component.empty();
                            default -> Component.empty();
                        };
                        // The text is tested through getString so that an empty extra line is not
                        // appended; copy() builds a new component instead of appending to the one
                        // the stack returned.
                        if (!component.getString().isEmpty()) tooltip = tooltip.copy().append("\n").append(component);
                    }
                }
                graphics.setTooltipForNextFrame(Minecraft.getInstance().font, tooltip, mouseX, mouseY);
                // Only the first slot under the pointer gets a tooltip.
                return;
            }
        }
    }

    /**
     * emptyStorageCells is indexed in storage-cell order; when the list is shorter than the number
     * of storage cells, the remaining cells count as filled and get no placeholder.
     */
    public static void extract(
            GuiGraphicsExtractor graphics,
            ItemPopupLayout layout,
            ItemPopupDefinition definition,
            List<Boolean> emptyStorageCells
    ) {
        // Caps are 1 pixel wide and each cell tile is 20 by 22, so the right cap is placed at x +
        // width - 1.
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, LEFT, layout.x(), layout.y(), 1, 22);
        for (int index = 0; index < layout.cellCount(); index++) {
            graphics.blitSprite(RenderPipelines.GUI_TEXTURED, MIDDLE, layout.cellX(index), layout.y(), 20, 22);
        }
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, RIGHT, layout.x() + layout.width() - 1, layout.y(), 1, 22);
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, ARROW, layout.arrowX(), layout.arrowY(), 8, 6);
        int storageIndex = 0;
        for (int index = 0; index < definition.cells().size(); index++) {
            ItemPopupDefinition.PopupCell cell = definition.cells().get(index);
            if (cell instanceof ItemPopupDefinition.PopupCell.Storage storage) {
                // The short-circuit stops the index from advancing once the list is exhausted,
                // which avoids reading past its end.
                boolean empty = storageIndex < emptyStorageCells.size() && emptyStorageCells.get(storageIndex++);
                if (empty) {
                    graphics.blitSprite(
                            RenderPipelines.GUI_TEXTURED,
                            placeholder(storage.category()),
                            layout.cellX(index) + 2,
                            layout.cellY() + 3,
                            16,
                            16
                    );
                }
            } else if (cell instanceof ItemPopupDefinition.PopupCell.Action action) {
                // Any action id not listed here is drawn as a question mark.
                String label = switch (action.actionId()) {
                    case "make_letter" -> "L";
                    case "make_contract" -> "C";
                    case "make_will" -> "W";
                    case "send_letter" -> "S";
                    case "sign_contract" -> "\u270e";
                    case "register_will" -> "R";
                    case "open_notebook" -> "N";
                    case "read_document" -> "\u25a4";
                    default -> "?";
                };
                Font font = Minecraft.getInstance().font;
                // The label is drawn 7 pixels into the cell on both axes, in opaque white.
                graphics.text(
                        font,
                        Component.literal(label),
                        layout.cellX(index) + 7,
                        layout.cellY() + 7,
                        0xFFFFFFFF,
                        true
                );
            }
        }
    }

    /**
     * The switch has no default, so a new category constant will not compile until it is given a
     * sprite name here under ui/item_popup/slots/.
     */
    private static Identifier placeholder(ItemContainerService.ItemCategory category) {
        return Veiled.id("ui/item_popup/slots/" + switch (category) {
            case LENS -> "lens";
            case FILM -> "film";
            case FLASHBULB -> "flashbulb";
            case PAPER -> "paper";
            case CAMERA -> "camera";
        });
    }
}

/*
 * Renders one pending shop order as a 22-pixel square item tile whose press action comes from the
 * caller. The button is only active while the order is cancellable, and its tooltip shows the item
 * name, charged coins and delivery day.
 */
package net.dornerex.veiled.client.screen;

import net.dornerex.veiled.item.VeiledItems;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class PendingShopOrderButton extends Button {
    private final String definitionId;

    PendingShopOrderButton(int x, int y, ShopViewPayload.Order order, OnPress onPress) {
        // The label key is built from the definition id with ':' swapped for '.', so
        // "veiled:lantern" becomes "item.veiled.lantern".
        super(x, y, 22, 22, Component.translatable("item."
                + order.definitionId().replace(':', '.')), onPress,
                button -> button.get());
        definitionId = order.definitionId();
        // Orders that can no longer be cancelled stay visible but inactive, and they get the
        // preparing tooltip instead of the cancel tooltip.
        active = order.cancellable();
        String tooltipKey = order.cancellable()
                ? "screen.veiled.shop.cancel_tooltip" : "screen.veiled.shop.preparing_tooltip";
        setTooltip(Tooltip.create(Component.translatable(tooltipKey,
                getMessage(), order.chargedCoins()).append("\n")
                .append(Component.translatable("screen.veiled.shop.delivery_day",
                        order.deliveryDay()))));
    }

    @Override
    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                float delta) {
        // The background is lighter while hovered or focused; the item icon sits 3 pixels in from
        // the corner.
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                isHoveredOrFocused() ? 0xFF48443C : 0xFF302D28);
        graphics.item(new ItemStack(VeiledItems.get(definitionId)), getX() + 3, getY() + 3);
        // The cancel mark is drawn only on an active tile under hover or focus, just above its
        // top-right corner.
        if (active && isHoveredOrFocused()) {
            graphics.text(Minecraft.getInstance().font, "×", getX() + getWidth() - 7,
                    getY() - 2, 0xFFFFD66B, true);
        }
    }
}

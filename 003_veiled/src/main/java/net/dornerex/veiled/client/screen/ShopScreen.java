/*
 * Shows the shop view held by ClientShopState and turns button presses into purchase and
 * cancellation requests. Every refresh rebuilds all widgets through init. That gives a back
 * button, then either a retry button when no view exists and recovery failed, or a row of pending
 * orders above a scrolled list of offers. Purchase and cancel first try to retry an unresolved
 * request; otherwise they send a new request with a fresh id and refresh. Rendering draws the
 * title and either loading, unavailable or balance text, and reports what is visible to
 * onboarding.
 */
package net.dornerex.veiled.client.screen;

import java.util.UUID;

import net.dornerex.veiled.client.diagnostics.ClientUiOpening;
import net.dornerex.veiled.client.network.ClientItemRequestIds;
import net.dornerex.veiled.client.network.ClientParticipantRequests;
import net.dornerex.veiled.client.onboarding.OnboardingExposure;
import net.dornerex.veiled.client.screen.widgets.VerticalScrollState;
import net.dornerex.veiled.client.session.ClientShopState;
import net.dornerex.veiled.network.payload.gameplay.feedback.RequestDeferredPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.CancelShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.PlaceShopOrderPayload;
import net.dornerex.veiled.network.payload.gameplay.shop.ShopViewPayload;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * In-match shop: offers on the left, pending orders as item buttons below the header. It is the
 * only sender of shop orders and cancellations; answers arrive through ClientShopState and call
 * refresh.
 */
public final class ShopScreen extends Screen {
    /**
     * TOP is the y of the first row, whether pending orders or offers; ROW is the offer pitch, a
     * 20 px button plus a 4 px gap.
     */
    private static final int TOP = 52;
    private static final int ROW = 24;

    /**
     * Kept as a field, so the scroll offset survives every rebuild; init only clamps it.
     */
    private final VerticalScrollState scroll = new VerticalScrollState();
    /**
     * Recomputed by each init and read by rendering, so cancellation exposure is reported only
     * while at least one order button can be pressed.
     */
    private boolean cancellable;

    public ShopScreen() {
        super(Component.translatable("screen.veiled.shop.title"));
    }

    /** Rebuilds the widgets from the current shop view and pending requests. */
    public void refresh() {
        rebuildWidgets();
    }

    @Override
    protected void init() {
        cancellable = false;
        // The content column is at most 300 px wide and keeps 12 px margins, e.g. a 200 px screen
        // gives w = 176 and left = 12.
        int w = Math.max(1, Math.min(300, width - 24));
        int left = (width - w) / 2;
        addRenderableWidget(Button.builder(Component.translatable("gui.veiled.back"), ignored -> onClose())
                .bounds(left, height - 26, w, 20).build());
        ShopViewPayload view = ClientShopState.view();
        if (view == null) {
            // After three lost requests the player may ask for another round.
            if (ClientShopState.recoveryFailed()) {
                addRenderableWidget(Button.builder(Component.translatable("screen.veiled.shop.retry"), ignored -> {
                    ClientShopState.retryRecovery();
                    refresh();
                }).bounds(left, TOP, w, 20).build());
            }
            return;
        }
        if (!view.available()) return;
        // Pending orders sit in one row of 22 px item buttons; a press cancels the order.
        int x = left;
        for (ShopViewPayload.Order order : view.pendingOrders()) {
            // Orders that do not fit are not shown: with w = 176, six buttons fit, and the
            // seventh, at offset 156, would end at 178.
            if (x + 22 > left + w) break;
            PendingShopOrderButton button = addRenderableWidget(new PendingShopOrderButton(x, TOP, order, ignored -> cancel(view, order)));
            // A cancellation in flight disables its button, but one that became unresolved stays
            // pressable so cancel can retry it.
            if (ClientShopState.cancellationPending(order.orderId()) && !ClientShopState.cancellationUnresolved(order.orderId())) button.active = false;
            if (!view.mutationsAllowed()) button.active = false;
            cancellable |= button.active;
            x += 26;
        }
        // Offers start 30 px lower when the order row is present.
        int top = offersTop(view);
        int bottom = height - 34;
        // Content height is offers times ROW, e.g. five offers give 120 px; the viewport runs from
        // the offers' top to 34 px above the bottom edge.
        scroll.clamp(view.offers().size() * ROW, Math.max(0, bottom - top));
        int y = top - scroll.offset();
        for (ShopViewPayload.Offer offer : view.offers()) {
            // Only rows lying wholly inside the viewport get a button; a scroll rebuilds the
            // widgets to show the others.
            if (y >= top && y + 20 <= bottom) {
                boolean unresolved = ClientShopState.purchaseUnresolved(offer.productId());
                Component label = unresolved
                        ? Component.translatable("screen.veiled.shop.retry")
                        : Component.translatable("screen.veiled.shop.offer", Component.translatable("item."
                        + offer.definitionId().replace(':', '.')), offer.price());
                Button button = addRenderableWidget(Button.builder(label, ignored -> purchase(view, offer))
                        .bounds(left, y, w, 20).build());
                // A purchase still in flight blocks a second one for the same product until it is
                // answered or runs out.
                button.active = view.mutationsAllowed() && (unresolved || !ClientShopState.pending(offer.productId()));
            }
            y += ROW;
        }
    }

    private int offersTop(ShopViewPayload view) {
        return view.pendingOrders().isEmpty() ? TOP : TOP + 30;
    }

    private void purchase(ShopViewPayload view, ShopViewPayload.Offer offer) {
        // An unresolved purchase is retried through the state instead of sending a second order.
        if (ClientShopState.retryPurchase(offer.productId())) {
            refresh();
            return;
        }
        UUID request = ClientItemRequestIds.create();
        PlaceShopOrderPayload payload = new PlaceShopOrderPayload(view.matchId(), request, offer.productId(), offer.price());
        // The purchase is recorded as begun only when the send reports success; either way the
        // rebuild reflects the new state.
        if (ClientParticipantRequests.send(RequestDeferredPayload.Family.SHOP_PURCHASE, view.matchId(), request, payload,
                ClientShopState::unresolved)) {
            ClientShopState.beginPurchase(payload);
        }
        refresh();
    }

    private void cancel(ShopViewPayload view, ShopViewPayload.Order order) {
        // Same path as purchase: a retry of an unresolved cancellation takes precedence over a new
        // request.
        if (ClientShopState.retryCancellation(order.orderId())) {
            refresh();
            return;
        }
        UUID request = ClientItemRequestIds.create();
        CancelShopOrderPayload payload = new CancelShopOrderPayload(view.matchId(), request, order.orderId());
        if (ClientParticipantRequests.send(RequestDeferredPayload.Family.SHOP_CANCEL, view.matchId(), request, payload,
                ClientShopState::unresolved)) {
            ClientShopState.beginCancellation(payload);
        }
        refresh();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractBackground(graphics, mouseX, mouseY, delta);
        ClientUiOpening.background(this, "unknown");
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(font, title, width / 2, 12, 0xFFFFFFFF);
        ShopViewPayload view = ClientShopState.view();
        if (view == null) {
            // Once recovery has failed, init places the retry button where this loading text would
            // sit, so the text is left out.
            if (!ClientShopState.recoveryFailed()) {
                graphics.centeredText(font, Component.translatable("screen.veiled.shop.loading"), width / 2, TOP + 6, 0xFFB9B2A1);
            }
            return;
        }
        ClientUiOpening.content(this);
        if (!view.available()) {
            graphics.centeredText(font, Component.translatable("screen.veiled.shop.unavailable"), width / 2, TOP + 6, 0xFFB9B2A1);
            return;
        }
        graphics.centeredText(font, Component.translatable("screen.veiled.shop.balance", view.coins(), view.day()),
                width / 2, 30, 0xFFFFD66B);
        // Reported on every frame while the balance is shown, not once per opening.
        OnboardingExposure.shopVisible();
        if (cancellable) OnboardingExposure.shopCancellationVisible();
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        ShopViewPayload view = ClientShopState.view();
        if (view != null && view.available()) {
            int top = offersTop(view);
            // Only wheel movement at or below the offers' top scrolls; a changed offset triggers a
            // rebuild so the buttons move with it.
            if (y >= top && scroll.scroll(vertical, view.offers().size() * ROW, Math.max(0, height - 34 - top))) {
                refresh();
                return true;
            }
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}

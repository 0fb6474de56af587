/*
 * Carries a shop snapshot for a match: a request id, a revision number, availability and mutation
 * flags, coins, day, and lists of offers and pending orders. A custom write/read pair serializes
 * it. The compact constructor copies both lists and enforces that an unavailable shop carries no
 * coins, offers or orders, and this check also runs on every decoded view.
 */
package net.dornerex.veiled.network.payload.gameplay.shop;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.Veiled;
import net.dornerex.veiled.game.items.item.model.ItemKind;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ShopViewPayload(
        UUID matchId, UUID openRequestId, long revision, boolean available,
        boolean mutationsAllowed, int coins, int day,
        List<Offer> offers, List<Order> pendingOrders) implements CustomPacketPayload {

    public static final Type<ShopViewPayload> TYPE = new Type<>(Veiled.id("shop_view"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShopViewPayload> CODEC =
            StreamCodec.of(ShopViewPayload::write, ShopViewPayload::read);

    /**
     * List.copyOf makes immutable copies and throws NullPointerException on a null list or a null
     * element. For example, available false with coins 5 throws, while available false with coins
     * 0 and empty lists passes; mutationsAllowed is not checked.
     */
    public ShopViewPayload {
        offers = List.copyOf(offers);
        pendingOrders = List.copyOf(pendingOrders);
        if (!available && (coins != 0 || !offers.isEmpty() || !pendingOrders.isEmpty())) {
            throw new IllegalArgumentException("Unavailable shop contains private data");
        }
    }

    /**
     * Sets mutationsAllowed to the same value as available.
     */
    public ShopViewPayload(UUID matchId, UUID openRequestId, long revision,
                           boolean available, int coins, int day,
                           List<Offer> offers, List<Order> pendingOrders) {
        this(matchId, openRequestId, revision, available, available, coins, day, offers,
                pendingOrders);
    }

    /**
     * Builds an available view, so available and mutationsAllowed are both true.
     */
    public ShopViewPayload(UUID matchId, UUID openRequestId, long revision, int coins,
                           int day, List<Offer> offers,
                           List<Order> pendingOrders) {
        this(matchId, openRequestId, revision, true, coins, day, offers, pendingOrders);
    }

    /**
     * Every field goes out in record order, with offers and orders each behind a VarInt count.
     * Enums are sent by constant name, and strings use the same 128 or 64 character caps that the
     * reader applies.
     */
    private static void write(RegistryFriendlyByteBuf buf, ShopViewPayload value) {
        buf.writeUUID(value.matchId());
        buf.writeUUID(value.openRequestId());
        buf.writeVarLong(value.revision());
        buf.writeBoolean(value.available());
        buf.writeBoolean(value.mutationsAllowed());
        buf.writeVarInt(value.coins());
        buf.writeVarInt(value.day());
        // The reader accepts at most 128 offers and 128 orders, so a view built with more encodes
        // here but fails to decode.
        buf.writeVarInt(value.offers().size());
        value.offers().forEach(offer -> {
            buf.writeUtf(offer.productId(), 128);
            buf.writeUtf(offer.definitionId(), 128);
            buf.writeUtf(offer.kind().name(), 64);
            buf.writeVarInt(offer.price());
        });
        buf.writeVarInt(value.pendingOrders().size());
        value.pendingOrders().forEach(order -> {
            buf.writeUUID(order.orderId());
            buf.writeUtf(order.productId(), 128);
            buf.writeUtf(order.definitionId(), 128);
            buf.writeVarInt(order.chargedCoins());
            buf.writeVarInt(order.deliveryDay());
            buf.writeUtf(order.status().name(), 64);
            buf.writeBoolean(order.cancellable());
        });
    }

    private static ShopViewPayload read(RegistryFriendlyByteBuf buf) {
        UUID matchId = buf.readUUID();
        UUID openRequestId = buf.readUUID();
        long revision = buf.readVarLong();
        boolean available = buf.readBoolean();
        boolean mutationsAllowed = buf.readBoolean();
        int coins = buf.readVarInt();
        int day = buf.readVarInt();
        // Counts are checked before the ArrayList is sized, so a huge or negative count from the
        // wire throws instead of allocating.
        int offerCount = boundedCount(buf.readVarInt(), 128, "offer");
        List<Offer> offers = new ArrayList<>(offerCount);
        for (int index = 0; index < offerCount; index++) {
            // Constructor arguments evaluate left to right, matching the writer's order of
            // productId, definitionId, kind and price. An unknown ItemKind name makes valueOf
            // throw IllegalArgumentException.
            offers.add(new Offer(buf.readUtf(128), buf.readUtf(128),
                    ItemKind.valueOf(buf.readUtf(64)), buf.readVarInt()));
        }
        int orderCount = boundedCount(buf.readVarInt(), 128, "order");
        List<Order> orders = new ArrayList<>(orderCount);
        for (int index = 0; index < orderCount; index++) {
            UUID orderId = buf.readUUID();
            String productId = buf.readUtf(128);
            String definitionId = buf.readUtf(128);
            int charged = buf.readVarInt();
            int deliveryDay = buf.readVarInt();
            final PublicShopOrderStatus status;
            try {
                status = PublicShopOrderStatus.valueOf(buf.readUtf(64));
            } catch (IllegalArgumentException invalid) {
                throw new IllegalArgumentException("Invalid shop order status", invalid);
            }
            // cancellable is read last, through the final argument after status, as the writer
            // emits it.
            orders.add(new Order(orderId, productId, definitionId, charged, deliveryDay,
                    status, buf.readBoolean()));
        }
        return new ShopViewPayload(matchId, openRequestId, revision, available,
                mutationsAllowed, coins, day,
                List.copyOf(offers), List.copyOf(orders));
    }

    /**
     * Returns count unchanged when it lies in 0..maximum; for example, 129 with a maximum of 128
     * throws.
     */
    private static int boundedCount(int count, int maximum, String name) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException("Invalid " + name + " count");
        }
        return count;
    }

    public record Offer(String productId, String definitionId, ItemKind kind, int price) {}

    public record Order(
            UUID orderId, String productId, String definitionId, int chargedCoins,
            int deliveryDay, PublicShopOrderStatus status, boolean cancellable) {}

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}

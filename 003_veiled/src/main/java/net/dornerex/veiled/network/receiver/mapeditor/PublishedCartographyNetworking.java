/*
 * Declares the published cartography protocol: four clientbound types (catalogue, manifest,
 * fragment, failure) and two serverbound types (request, cancel). Incoming requests and cancels
 * are passed, together with the sending player, to the server runtime's published cartography
 * service. No further handling happens here.
 */
package net.dornerex.veiled.network.receiver.mapeditor;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.dornerex.veiled.network.payload.cartography.PublishedCartographyProtocol;
import net.dornerex.veiled.server.ServerRuntime;

public final class PublishedCartographyNetworking {
    private PublishedCartographyNetworking() {
    }

    public static void registerTypes() {
        PayloadTypeRegistry.clientboundPlay().register(PublishedCartographyProtocol.Catalogue.TYPE,
                PublishedCartographyProtocol.Catalogue.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PublishedCartographyProtocol.Manifest.TYPE,
                PublishedCartographyProtocol.Manifest.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PublishedCartographyProtocol.Fragment.TYPE,
                PublishedCartographyProtocol.Fragment.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(PublishedCartographyProtocol.Failure.TYPE,
                PublishedCartographyProtocol.Failure.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PublishedCartographyProtocol.Request.TYPE,
                PublishedCartographyProtocol.Request.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PublishedCartographyProtocol.Cancel.TYPE,
                PublishedCartographyProtocol.Cancel.CODEC);
    }

    public static void registerServer() {
        // Both receivers call the service straight from the handler without scheduling onto the
        // server executor. Any ordering or thread handling is therefore left to the service.
        ServerPlayNetworking.registerGlobalReceiver(PublishedCartographyProtocol.Request.TYPE,
                (payload, context) -> ServerRuntime.get(context.server()).publishedCartography()
                        .request(context.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(PublishedCartographyProtocol.Cancel.TYPE,
                (payload, context) -> ServerRuntime.get(context.server()).publishedCartography()
                        .cancel(context.player(), payload));
    }
}

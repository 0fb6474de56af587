/*
 * Connects to the mod's fixed server address through the vanilla connect screen.
 */
package net.dornerex.veiled.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** Opens the published Veiled host through Minecraft's standard connection flow. */
public final class VeiledServerConnection {
    private static final String ADDRESS = "play.example";

    private VeiledServerConnection() {}

    public static void join(Screen parent) {
        var client = Minecraft.getInstance();
        // Does nothing when multiplayer is disallowed; the title menu also disables its join
        // button in that case.
        if (!client.allowsMultiplayer()) return;
        var server = new ServerData("Veiled", ADDRESS, ServerData.Type.OTHER);
        // The parent is passed as the screen the connect flow returns to.
        ConnectScreen.startConnecting(parent, client, ServerAddress.parseString(ADDRESS),
                server, false, null);
    }
}

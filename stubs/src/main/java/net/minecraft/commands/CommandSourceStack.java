// Stand-in for Minecraft's CommandSourceStack (host game, not served by any registry); written from this mod's callers.
package net.minecraft.commands;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: the server, entity, level and position it acts for, its permission level,
 * and where its feedback goes (the player's chat or the console).
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    /** The permission level of the server console. */
    public static final int CONSOLE_PERMISSION = 4;
    private static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final Entity entity;
    private final ServerLevel level;
    private final Component displayName;
    private final Vec3 position;
    private final int permissionLevel;
    private final Consumer<Component> feedback;

    public CommandSourceStack(MinecraftServer server, Entity entity, ServerLevel level, String textName,
                              Component displayName, Vec3 position, int permissionLevel, Consumer<Component> feedback) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.displayName = displayName;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.feedback = feedback;
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** The player running the command, or null. */
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        ServerPlayer player = getPlayer();
        if (player == null) throw ERROR_NOT_PLAYER.create();
        return player;
    }

    /** Success feedback for this source. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.accept(message.get());
    }

    /** Failure feedback for this source, in red. */
    public void sendFailure(Component message) {
        feedback.accept(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(player -> player.getGameProfile().name()).toList();
    }
}

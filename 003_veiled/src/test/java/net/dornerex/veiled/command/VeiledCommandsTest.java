/*
 * Builds the /veiled command tree once into a shared Brigadier dispatcher by firing Fabric's
 * command registration event for a dedicated environment. The tests run commands as sources with
 * permission level 4 whose messages are collected into a list. One test asks the console for map
 * help and parses a validate command. The other shows that a branch whose children all need a
 * running game is hidden: executing it fails as a syntax error, and help treats it like an unknown
 * topic.
 */
package net.dornerex.veiled.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The /veiled tree as the mod registers it, used by sources on a server with no running game. */
class VeiledCommandsTest {
    /**
     * The dispatcher is static and filled once. JUnit creates a test instance per method, so
     * feedback starts empty in each test.
     */
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    private final List<String> feedback = new ArrayList<>();

    static {
        // Firing the event reaches only listeners registered by then, so VeiledCommands.register()
        // must run first for the tree to land in DISPATCHER.
        VeiledCommands.register();
        CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null, CommandRegistrationCallback.Environment.DEDICATED);
    }

    private CommandSourceStack source(ServerPlayer player) {
        // Permission level 4 and a consumer that records each message's plain string in feedback.
        // A null player gives the console source.
        return new CommandSourceStack(null, player, null, "s", Component.literal("s"), Vec3.ZERO, 4,
                message -> feedback.add(message.getString()));
    }

    @Test
    void consoleGetsHelpForItsBranchAndParsesMapValidate() throws CommandSyntaxException {
        CommandSourceStack console = source(null);
        // The console's help run returns 1.
        assertEquals(1, DISPATCHER.execute("veiled help map", console));
        // reload, select, delete, ... need a running game, so help leaves them out.
        assertEquals(List.of("/veiled map list", "/veiled map show [<id>]", "/veiled map validate <id> [<players>]"), feedback);
        // The whole input is consumed, and the trailing number is read as the integer argument
        // "players", here 3.
        var parse = DISPATCHER.parse("veiled map validate castle 3", console);
        assertFalse(parse.getReader().canRead());
        assertEquals(3, parse.getContext().build(parse.getReader().getString()).getArgument("players", Integer.class));
    }

    @Test
    void branchWithoutUsableChildIsHiddenAndHelpTreatsItAsMissing() throws CommandSyntaxException {
        // The operator is a ServerPlayer with no server behind it, yet CommandAccess still treats
        // the source as an administrator player.
        ServerPlayer operator = new ServerPlayer(null, null, new GameProfile(UUID.randomUUID(), "op"));
        CommandSourceStack op = source(operator);
        CommandNode<CommandSourceStack> veiled = DISPATCHER.getRoot().getChild("veiled");
        // "editor" and "map preview" pass their own requirement, but every child needs a game.
        assertTrue(CommandAccess.administratorPlayer(op));
        assertFalse(veiled.getChild("editor").canUse(op));
        assertFalse(veiled.getChild("map").getChild("preview").canUse(op));
        assertTrue(veiled.getChild("map").canUse(op));
        // A hidden branch is not offered to the parser, so running it throws instead of reporting
        // a failure.
        assertThrows(CommandSyntaxException.class, () -> DISPATCHER.execute("veiled editor show-room", op));
        // help for a hidden branch returns 0 and prints exactly what help prints for an unknown
        // topic, which the next assertion compares.
        assertEquals(0, DISPATCHER.execute("veiled help editor", op));
        List<String> hidden = List.copyOf(feedback);
        assertFalse(hidden.isEmpty());
        feedback.clear();
        assertEquals(0, DISPATCHER.execute("veiled help  nosuch", op));
        assertEquals(hidden, feedback);
        feedback.clear();
        // General help lists the map branch with only its usable children and no line for the
        // hidden editor branch.
        DISPATCHER.execute("veiled help", op);
        assertTrue(feedback.contains("/veiled map (list|show|validate)"), feedback::toString);
        assertTrue(feedback.stream().noneMatch(line -> line.startsWith("/veiled editor")), feedback::toString);
    }
}

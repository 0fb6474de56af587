/*
 * Adds a "decision" branch to the match command for listing and settling the pending admin
 * decisions of the running game session. pending lists all entries, or only one player's entries
 * when a player is given. choose and recover settle a single entry, named by player and token,
 * through the GameManager's match administration. The player and token helpers build word
 * arguments whose suggestions are read from the live session, and the token suggestions depend on
 * the player already typed.
 */
package net.dornerex.veiled.command.match;

import static com.mojang.brigadier.arguments.StringArgumentType.getString;
import static com.mojang.brigadier.arguments.StringArgumentType.greedyString;
import static com.mojang.brigadier.arguments.StringArgumentType.word;
import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.UUID;

import net.dornerex.veiled.command.AdminCommandRunner;
import net.dornerex.veiled.command.AdminParticipantResolver;
import net.dornerex.veiled.command.AdminTargetParser;
import net.dornerex.veiled.command.CommandAccess;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.command.CommandRunner;
import net.dornerex.veiled.game.participant.admin.AdminActor;
import net.dornerex.veiled.game.participant.admin.AdminDecisionService;
import net.dornerex.veiled.game.session.error.GameRuleException;
import net.dornerex.veiled.game.session.state.GameSession;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.ServerRuntime;
import net.minecraft.commands.CommandSourceStack;

final class AdminDecisionCommands {
    private AdminDecisionCommands() {}

    static void register(LiteralArgumentBuilder<CommandSourceStack> match) {
        // The whole branch needs administrator access; choose and recover also need
        // canMutateMatch, while pending does not.
        var decision = literal("decision").requires(CommandAccess::administrator);
        decision.then(literal("pending")
                .executes(context -> pending(context, false))
                .then(player().executes(context -> pending(context, true))));
        // target is a greedy string, so it takes the rest of the input, spaces included, and has
        // to be the last argument.
        decision.then(literal("choose").requires(CommandAccess::canMutateMatch).then(player()
                .then(token().then(argument("target", greedyString())
                        .executes(context -> change(context, false))))));
        decision.then(literal("recover").requires(CommandAccess::canMutateMatch).then(player()
                .then(token().executes(context -> change(context, true)))));
        match.then(decision);
    }

    /**
     * For each session player both the display name and the UUID string are offered; when no
     * session exists, the suggestion list stays empty.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> player() {
        return argument("player", word()).suggests((context, builder) -> {
            GameSession session = ServerRuntime.get(context.getSource().getServer()).session();
            if (session != null) session.players().forEach(player -> {
                builder.suggest(session.playerName(player.id()));
                builder.suggest(player.id().toString());
            });
            return builder.buildFuture();
        });
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> token() {
        return argument("token", word()).suggests((context, builder) -> {
            // Sources that cannot mutate the match get no token suggestions, which matches the
            // access check on choose and recover.
            if (!CommandAccess.canMutateMatch(context.getSource())) return builder.buildFuture();
            GameSession session = ServerRuntime.get(context.getSource().getServer()).session();
            try {
                // Tokens are looked up for the player text typed so far, so they only appear once
                // that argument resolves.
                UUID owner = AdminParticipantResolver.resolve(session, getString(context, "player"));
                session.adminDecisions().pending(owner).forEach(pending -> builder.suggest(pending.token().toString()));
            } catch (GameRuleException ignored) {
                // An unresolvable player simply yields no token suggestions.
            }
            return builder.buildFuture();
        });
    }

    private static int pending(CommandContext<CommandSourceStack> context, boolean filtered) {
        return CommandRunner.run(context, "Inspect missing decisions", () -> {
            GameSession session = ServerRuntime.get(context.getSource().getServer()).session();
            if (session == null) throw new GameRuleException("NO_ACTIVE_GAME");
            // owner stays null when no player argument was given, and that null is passed straight
            // to pending for the unfiltered listing.
            UUID owner = filtered ? AdminParticipantResolver.resolve(session, getString(context, "player")) : null;
            List<AdminDecisionService.Pending> entries = session.adminDecisions().pending(owner);
            // An empty list prints a single notice; the loop below then sends nothing.
            if (entries.isEmpty()) CommandOutput.sendTranslated(context.getSource(),
                    "command.veiled.admin.no_missing_decisions");
            // Each line shows the owner's name, the ability id, the token and the target kind; the
            // printed token is the value that choose and recover expect.
            for (var entry : entries) CommandOutput.sendTranslated(context.getSource(),
                    "command.veiled.admin.pending", session.playerName(entry.descriptor().reference().owner()),
                    entry.descriptor().abilityId(), entry.token(), entry.descriptor().targetSpec().kind());
        });
    }

    private static int change(CommandContext<CommandSourceStack> context, boolean recover) {
        return AdminCommandRunner.runAdmin(context, "Fill missing decision", () -> {
            GameManager manager = ServerRuntime.get(context.getSource().getServer());
            GameSession session = manager.session();
            if (session == null) throw new GameRuleException("NO_ACTIVE_GAME");
            UUID owner = AdminParticipantResolver.resolve(session, getString(context, "player"));
            UUID token;
            // A token that is not a valid UUID is rethrown as a GameRuleException with code
            // STALE_ADMIN_DECISION, rather than surfacing as an IllegalArgumentException.
            try {
                token = UUID.fromString(getString(context, "token"));
            } catch (IllegalArgumentException invalid) {
                throw new GameRuleException("STALE_ADMIN_DECISION");
            }
            AdminActor actor = AdminCommandRunner.actor(context.getSource());
            // The recover flag picks between the two administration calls, and each call's int
            // result becomes the command result.
            if (recover) return manager.matchAdministration().recoverAdminDecision(actor, owner, token);
            // Target parsing is passed as a supplier, so the text is parsed only when
            // chooseAdminDecision calls it. The decision's target spec kind decides how the text
            // is read, and participant values inside it go through AdminParticipantResolver.
            return manager.matchAdministration().chooseAdminDecision(actor, owner, token,
                    () -> AdminTargetParser.parse(session.adminDecisions().describe(owner, token)
                                    .targetSpec().kind(), getString(context, "target"),
                            value -> AdminParticipantResolver.resolve(session, value)));
        });
    }
}

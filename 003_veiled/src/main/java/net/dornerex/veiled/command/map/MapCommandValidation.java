/*
 * Checks maps for problems from the command layer and reports the result to the command source.
 * validateMap looks up a saved map by the id argument and runs the configuration's analysis for a
 * player count. validateDraft and requireDraft work on the calling player's open edit and throw a
 * translated no-edit error when there is none. Each issue becomes a translated message built from
 * its own key and arguments.
 */
package net.dornerex.veiled.command.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.command.CommandOutput;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.validation.ValidationIssue;
import net.dornerex.veiled.map.validation.ValidationReport;
import net.dornerex.veiled.server.GameManager;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MapCommandValidation {
    private MapCommandValidation() {
    }

    /**
     * A null requestedPlayers means no count was given: 0 is then passed to analyzeMap, and the
     * success line omits a player count. Returns 1 when the map is valid, and 0 when it is unknown
     * or has issues.
     */
    static int validateMap(
            CommandContext<CommandSourceStack> context,
            Integer requestedPlayers
    ) {
        GameManager manager = CommandManagers.require(context.getSource());
        String id = StringArgumentType.getString(context, "id");
        MapDefinition map = manager.maps().get(id);
        if (map == null) {
            // The unknown-id failure lists all known ids, sorted, so the user can see the valid
            // choices.
            context.getSource().sendFailure(Component.translatable(
                    "command.veiled.maps.unknown",
                    id,
                    manager.maps().all().stream().map(MapDefinition::id).sorted().toList()
            ));
            return 0;
        }
        int playerCount = requestedPlayers == null ? 0 : requestedPlayers;
        ValidationReport report = manager.configuration().analyzeMap(map, playerCount).validation();
        if (report.valid()) {
            if (requestedPlayers == null) {
                CommandOutput.sendTranslated(context.getSource(),
                        "command.veiled.maps.valid", id, map.capacity());
            } else {
                CommandOutput.sendTranslated(context.getSource(),
                        "command.veiled.maps.valid_players",
                        id, playerCount, map.capacity());
            }
            return 1;
        }
        // Each issue is sent as a separate failure line, with its argument list spread into the
        // translation arguments.
        report.issues().forEach(issue -> context.getSource().sendFailure(Component.translatable(
                issue.translationKey(),
                issue.arguments().toArray()
        )));
        return 0;
    }

    /**
     * The draft the player is editing; no open edit is the same translated error as for
     * validateDraft.
     */
    static MapDraft requireDraft(CommandSourceStack source, ServerPlayer player) {
        MapDraft draft = CommandManagers.require(source).mapAdmin().findDraft(player.getUUID());
        if (draft == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        return draft;
    }

    /**
     * Unlike validateMap, any issue of any severity replaces the valid message. Issues go out
     * through CommandOutput.send rather than sendFailure, and nothing is returned.
     */
    static void validateDraft(CommandSourceStack source, ServerPlayer player) {
        MapEditorStatus status = CommandManagers.require(source).mapAdmin().status(player.getUUID());
        if (status == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        if (status.validation().issues().isEmpty()) {
            CommandOutput.sendTranslated(source, "command.veiled.maps.draft_valid");
        } else {
            for (ValidationIssue issue : status.validation().issues()) {
                CommandOutput.send(source, Component.translatable(
                        issue.translationKey(),
                        issue.arguments().toArray()
                ));
            }
        }
    }
}

/*
 * Renders map drafts and saved map definitions as translated chat lines for a command source.
 * showDraft and showDraftPositions look up the calling player's open edit through the map admin
 * and throw a translated no-edit error when there is none. showMapInfo instead takes a map that
 * was already resolved and throws not-found on null. Every region goes through regionState, so a
 * missing region prints a shared missing text in place of coordinates. formattedGameConfig turns a
 * game config into id=value lines in catalog order.
 */
package net.dornerex.veiled.command;

import java.util.List;

import net.dornerex.veiled.config.GameConfig;
import net.dornerex.veiled.config.GameSettingCatalog;
import net.dornerex.veiled.map.MapDefinition;
import net.dornerex.veiled.map.MapDraft;
import net.dornerex.veiled.map.MapEditorStatus;
import net.dornerex.veiled.map.PlayerSlot;
import net.dornerex.veiled.map.PositionRegion;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.server.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class MapCommandFormatting {
    private MapCommandFormatting() {
    }

    /**
     * The status is looked up by the player's UUID, so null means this player has no edit open.
     * After printing the summary, the method returns 1 as the command result.
     */
    static int showDraft(CommandSourceStack source, ServerPlayer player) {
        MapEditorStatus status = CommandManagers.require(source).mapAdmin().status(player.getUUID());
        if (status == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        MapDefinition draft = status.definition();
        // The issue list is scanned twice, once for each severity. An issue of any severity other
        // than ERROR or WARNING lands in neither count. For example, two ERROR issues and one
        // WARNING issue print 2 and 1.
        long errors = status.validation().issues().stream()
                .filter(issue -> issue.severity() == IssueSeverity.ERROR)
                .count();
        long warnings = status.validation().issues().stream()
                .filter(issue -> issue.severity() == IssueSeverity.WARNING)
                .count();
        CommandOutput.sendTranslated(source, "command.veiled.maps.draft", draft.id(), draft.displayName());
        CommandOutput.sendTranslated(source, "command.veiled.maps.template", draft.worldTemplateId());
        CommandOutput.sendTranslated(source, "command.veiled.maps.revisions",
                status.draftRevision(), status.viewRevision());
        CommandOutput.sendTranslated(source, "command.veiled.maps.edit_state",
                status.dirty(), status.canUndo(), status.canRedo());
        // A null play area sends the translated missing text as the argument instead of the
        // radius, so this key receives either a Component or a number.
        CommandOutput.sendTranslated(source, "command.veiled.maps.play_area",
                draft.playArea() == null ? Component.translatable("command.veiled.maps.missing") : draft.playArea().radius());
        CommandOutput.sendTranslated(source, "command.veiled.maps.day_position",
                regionState(draft.daySpawn()));
        CommandOutput.sendTranslated(source, "command.veiled.maps.meeting_position",
                regionState(draft.meetingArea()));
        CommandOutput.sendTranslated(source, "command.veiled.maps.slot_count", draft.playerSlots().size());
        CommandOutput.sendTranslated(source, "command.veiled.maps.execution_count", draft.executionPositions().size());
        CommandOutput.sendTranslated(source, "command.veiled.maps.validation", errors, warnings);
        return 1;
    }

    /**
     * Prints each slot with its zero-based index, house and meeting seat. An empty list prints a
     * single no-slots line instead. Unlike the other show methods, it takes the definition
     * directly and returns nothing.
     */
    static void showSlots(CommandSourceStack source, MapDefinition definition) {
        List<PlayerSlot> slots = definition.playerSlots();
        if (slots.isEmpty()) {
            CommandOutput.sendTranslated(source, "command.veiled.maps.no_slots");
            return;
        }
        for (int index = 0; index < slots.size(); index++) {
            PlayerSlot slot = slots.get(index);
            CommandOutput.sendTranslated(source, "command.veiled.maps.slot",
                    index, regionState(slot.house()), regionState(slot.meetingSeat()));
        }
    }

    /**
     * kind selects the list to print. house and seat map every player slot to that region, so
     * their lists keep one entry per slot, and regionState shows a null entry as missing.
     * execution uses the draft's own list. Any other kind throws IllegalArgumentException, so
     * callers must pass only these three strings.
     */
    static int showDraftPositions(CommandSourceStack source, ServerPlayer player, String kind) {
        MapDraft draft = CommandManagers.require(source).mapAdmin().draft(player.getUUID());
        if (draft == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        List<PositionRegion> positions = switch (kind) {
            case "house" -> draft.playerSlots().stream().map(PlayerSlot::house).toList();
            case "seat" -> draft.playerSlots().stream().map(PlayerSlot::meetingSeat).toList();
            case "execution" -> draft.executionPositions();
            default -> throw new IllegalArgumentException("Unknown position kind: " + kind);
        };
        if (positions.isEmpty()) {
            // The kind string also forms the key for the empty message. For example, seat yields
            // command.veiled.maps.seat.
            CommandOutput.sendTranslated(source, "command.veiled.maps.no_positions",
                    Component.translatable("command.veiled.maps." + kind));
        } else {
            for (int index = 0; index < positions.size(); index++) {
                CommandOutput.sendTranslated(source, "command.veiled.maps.indexed_position",
                        index, regionState(positions.get(index)));
            }
        }
        return 1;
    }

    /**
     * Unlike showDraft, this prints capacity and the map's game defaults but no revisions, edit
     * state or validation counts. A null execution list is shown as 0.
     */
    static int showMapInfo(CommandSourceStack source, MapDefinition map) {
        if (map == null) {
            throw VeiledOperationException.translated("error.veiled.map.not_found");
        }
        CommandOutput.sendTranslated(source, "command.veiled.maps.draft", map.id(), map.displayName());
        CommandOutput.sendTranslated(source, "command.veiled.maps.template", map.worldTemplateId());
        CommandOutput.sendTranslated(source, "command.veiled.maps.play_area",
                map.playArea() == null ? Component.translatable("command.veiled.maps.missing") : map.playArea().radius());
        CommandOutput.sendTranslated(source, "command.veiled.maps.day_position", regionState(map.daySpawn()));
        CommandOutput.sendTranslated(source, "command.veiled.maps.meeting_position", regionState(map.meetingArea()));
        CommandOutput.sendTranslated(source, "command.veiled.maps.slot_count", map.playerSlots().size());
        CommandOutput.sendTranslated(source, "command.veiled.maps.execution_count",
                map.executionPositions() == null ? 0 : map.executionPositions().size());
        CommandOutput.sendTranslated(source, "command.veiled.maps.capacity", map.capacity());
        CommandOutput.sendTranslated(source, "command.veiled.maps.game_defaults");
        // All formatted settings go out as one list of strings in a single send call.
        CommandOutput.send(source, formattedGameConfig(map.gameDefaults()));
        return 1;
    }

    /**
     * Builds one id=value string per catalog setting. Each value is read from config and formatted
     * by that setting's own format method, so the output order follows GameSettingCatalog.all().
     */
    static List<String> formattedGameConfig(GameConfig config) {
        return GameSettingCatalog.all().stream()
                .map(key -> key.id() + "=" + key.format(key.configuredValue(config)))
                .toList();
    }

    /**
     * Shows a region's x, y, z and radius, or the shared missing text for null, so callers need
     * not check for absent regions.
     */
    private static Component regionState(PositionRegion region) {
        return region == null
                ? Component.translatable("command.veiled.maps.missing")
                : Component.translatable(
                "command.veiled.maps.region",
                region.x(), region.y(), region.z(), region.radius()
        );
    }
}

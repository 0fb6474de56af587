package net.dornerex.veiled.command.map;

import static net.dornerex.veiled.command.CommandOutput.send;
import static net.dornerex.veiled.command.CommandOutput.sendTranslated;

import java.util.List;

import net.dornerex.veiled.command.CommandManagers;
import net.dornerex.veiled.config.model.GameConfig;
import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.map.authoring.MapDraft;
import net.dornerex.veiled.map.authoring.MapEditorStatus;
import net.dornerex.veiled.map.model.MapDefinition;
import net.dornerex.veiled.map.model.position.PlayerSlot;
import net.dornerex.veiled.map.model.position.PositionRegion;
import net.dornerex.veiled.map.validation.IssueSeverity;
import net.dornerex.veiled.server.runtime.VeiledOperationException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Formats map editor and configured map information for commands.
 */
final class MapCommandFormatting {
    private MapCommandFormatting() {}

    /**
     * Prints the draft map summary to the player's chat.
     *
     * @param source command source receiving the output
     * @param player player whose draft is displayed
     * @return always {@code 1}
     * @throws VeiledOperationException if no map edit is in progress
     */
    static int showDraft(CommandSourceStack source, ServerPlayer player) {
        // A null status means the player has no edit open. That is turned into a translated error
        // rather than a null dereference below.
        MapEditorStatus editorStatus = CommandManagers.require(source).mapAdmin().status(player.getUUID());
        if (editorStatus == null) {
            throw VeiledOperationException.translated("error.veiled.map.no_edit_in_progress");
        }
        MapDefinition map = editorStatus.definition();
        // Issues of any severity other than ERROR and WARNING are counted in neither total.
        long errors = editorStatus.validation().issues().stream()
            .filter(issue -> issue.severity() == IssueSeverity.ERROR).count();
        long warnings = editorStatus.validation().issues().stream()
            .filter(issue -> issue.severity() == IssueSeverity.WARNING).count();
        sendTranslated(source, "command.veiled.maps.draft", map.id(), map.displayName());
        sendTranslated(source, "command.veiled.maps.template", map.worldTemplateId());
        sendTranslated(source, "command.veiled.maps.revisions",
            editorStatus.draftRevision(), editorStatus.viewRevision());
        sendTranslated(source, "command.veiled.maps.edit_state",
            editorStatus.dirty(), editorStatus.canUndo(), editorStatus.canRedo());
        // A map without a play area shows the "missing" text instead of a radius.
        sendTranslated(source, "command.veiled.maps.play_area",
            map.playArea() == null ? Component.translatable("command.veiled.maps.missing")
                : map.playArea().radius());
        sendTranslated(source, "command.veiled.maps.day_position", regionState(map.daySpawn()));
        sendTranslated(source, "command.veiled.maps.meeting_position", regionState(map.meetingArea()));
        sendTranslated(source, "command.veiled.maps.slot_count", map.playerSlots().size());
        sendTranslated(source, "command.veiled.maps.execution_count", map.executionPositions().size());
        sendTranslated(source, "command.veiled.maps.validation", errors, warnings);
        return 1;
    }

    /**
     * Prints the map's player slots to the command source.
     *
     * @param source command source receiving the output
     * @param map map whose slots are displayed
     */
    static void showSlots(CommandSourceStack source, MapDefinition map) {
        List<PlayerSlot> slots = map.playerSlots();
        if (slots.isEmpty()) {
            sendTranslated(source, "command.veiled.maps.no_slots");
            return;
        }
        // Indices are zero-based, the same numbers the slot suggestions offer.
        for (int index = 0; index < slots.size(); index++) {
            PlayerSlot slot = slots.get(index);
            sendTranslated(source, "command.veiled.maps.slot", index,
                regionState(slot.house()), regionState(slot.meetingSeat()));
        }
    }

    /**
     * Prints the draft map's positions of one kind to the player's chat.
     *
     * @param source command source receiving the output
     * @param player player whose draft map is displayed
     * @param kind position kind to display (house, seat, execution)
     * @return always {@code 1}
     */
    static int showDraftPositions(CommandSourceStack source, ServerPlayer player, String kind) {
        MapDraft draft = MapCommandValidation.requireDraft(source, player);
        // Only house, seat and execution are accepted. The kind also builds the translation key
        // below, so each accepted kind needs a matching command.veiled.maps.<kind> entry.
        List<PositionRegion> positions = switch (kind) {
            // Slots lacking a house or seat contribute a null entry, which Stream.toList allows.
            // List indices therefore stay equal to slot indices, and gaps print as missing.
            case "house" -> draft.playerSlots().stream().map(PlayerSlot::house).toList();
            case "seat" -> draft.playerSlots().stream().map(PlayerSlot::meetingSeat).toList();
            case "execution" -> draft.executionPositions();
            default -> throw new IllegalArgumentException("Unknown position kind: " + kind);
        };
        // For house and seat this is empty only when the draft has no slots, not when all
        // positions are unset.
        if (positions.isEmpty()) {
            sendTranslated(source, "command.veiled.maps.no_positions", Component.translatable("command.veiled.maps." + kind));
        } else {
            for (int index = 0; index < positions.size(); index++) {
                sendTranslated(source, "command.veiled.maps.indexed_position", index, regionState(positions.get(index)));
            }
        }
        return 1;
    }

    /**
     * Prints match-relevant summary data of a map to the player's chat.
     *
     * @param source command source receiving the output
     * @param map map whose summary will be output
     * @return always {@code 1}
     */
    static int showMapInfo(CommandSourceStack source, MapDefinition map) {
        // Callers can pass a lookup result directly, and an unknown map becomes a translated
        // not-found error.
        if (map == null) {
            throw VeiledOperationException.translated("error.veiled.map.not_found");
        }
        sendTranslated(source, "command.veiled.maps.draft", map.id(), map.displayName());
        sendTranslated(source, "command.veiled.maps.template", map.worldTemplateId());
        sendTranslated(source, "command.veiled.maps.play_area",
            map.playArea() == null ? Component.translatable("command.veiled.maps.missing")
                : map.playArea().radius());
        sendTranslated(source, "command.veiled.maps.day_position", regionState(map.daySpawn()));
        sendTranslated(source, "command.veiled.maps.meeting_position", regionState(map.meetingArea()));
        sendTranslated(source, "command.veiled.maps.slot_count", map.playerSlots().size());
        // A null execution list is shown as a count of 0.
        sendTranslated(source, "command.veiled.maps.execution_count",
            map.executionPositions() == null ? 0 : map.executionPositions().size());
        sendTranslated(source, "command.veiled.maps.capacity", map.capacity());
        sendTranslated(source, "command.veiled.maps.game_defaults");
        send(source, formattedGameConfig(map.gameDefaults()));
        return 1;
    }

    /**
     * Returns a list of formatted game configuration setting values.
     *
     * @param config game configuration to render into display lines
     * @return list of formatted configuration lines
     */
    static List<String> formattedGameConfig(GameConfig config) {
        // One "id=value" line per catalog setting, in catalog order. The value goes through the
        // setting's format method, not the input form used by suggestions.
        return GameSettingCatalog.all().stream()
            .map(key -> key.id() + "=" + key.format(key.configuredValue(config)))
            .toList();
    }

    private static Component regionState(PositionRegion region) {
        // A null region renders as "missing", otherwise as its x, y, z and radius.
        return region == null
            ? Component.translatable("command.veiled.maps.missing")
            : Component.translatable("command.veiled.maps.region",
                region.x(), region.y(), region.z(), region.radius());
    }
}

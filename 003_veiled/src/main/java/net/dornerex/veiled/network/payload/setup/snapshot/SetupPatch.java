/*
 * Validates a partial setup change as it is built: an optional map choice, match and roster preset
 * IDs, roster counts, role toggles and setting overrides. The preset IDs and counts may be null
 * and are then skipped. The role and setting lists must be non-null. Any bad ID, out-of-range
 * count, oversized list or repeated ID throws IllegalArgumentException, so every constructed patch
 * already meets these limits.
 */
package net.dornerex.veiled.network.payload.setup.snapshot;

import java.util.HashSet;
import java.util.List;

import net.dornerex.veiled.config.settings.GameSettingCatalog;
import net.dornerex.veiled.game.content.role.definition.RoleArchetype;
import net.dornerex.veiled.game.content.role.roster.model.RosterCounts;
import net.dornerex.veiled.network.payload.setup.roster.RolePoolOperation;
import net.dornerex.veiled.network.payload.setup.settings.ApplyGameSettingOverridesPayload;

public record SetupPatch(SetupPatch.MapSelection map, String matchPresetId, String rosterPresetId, RosterCounts counts, RolePoolOperation rolePool, List<SetupPatch.RoleChange> roles, boolean resetAllOverrides, List<ApplyGameSettingOverridesPayload.Change> settings) {
  public record MapSelection(String id, boolean clearOverrides) {
    public MapSelection {
      requireId(id);
    }
  }

  public record RoleChange(String id, boolean enabled) {
    public RoleChange {
      requireId(id);
    }
  }

  /**
   * Inclusive upper bound for each archetype's count: 4096 passes, 4097 or -1 throws.
   */
  public static final int MAX_ROSTER_COUNT = 4096;

  public SetupPatch {
    if (matchPresetId != null) {
      requireId(matchPresetId);
    }
    if (rosterPresetId != null) {
      requireId(rosterPresetId);
    }
    if (counts != null) {
      for (RoleArchetype archetype : RoleArchetype.values()) {
        if (counts.get(archetype) < 0 || counts.get(archetype) > MAX_ROSTER_COUNT) {
          throw new IllegalArgumentException("Invalid roster count");
        }
      }
    }
    // List.copyOf stores immutable copies and throws NullPointerException on a null list or
    // element, so callers pass List.of() for "no changes".
    roles = List.copyOf(roles);
    settings = List.copyOf(settings);
    // Settings are capped at the catalog size, and with the duplicate check below this allows at
    // most one change per setting.
    if (roles.size() > 512 || settings.size() > GameSettingCatalog.all().size()) {
      throw new IllegalArgumentException("Setup patch exceeds schema limits");
    }
    HashSet<String> roleIds = new HashSet<>();
    for (RoleChange role : roles) {
      if (!roleIds.add(role.id())) {
        throw new IllegalArgumentException("Duplicate role change");
      }
    }
    HashSet<String> settingIds = new HashSet<>();
    for (ApplyGameSettingOverridesPayload.Change setting : settings) {
      // The ID format check runs before the catalog lookup, so a null or blank ID fails with the
      // generic ID error first.
      requireId(setting.setting());
      GameSettingCatalog.require(setting.setting());
      if (!settingIds.add(setting.setting()) || setting.value() == null || setting.value().length() > 256) {
        throw new IllegalArgumentException("Invalid setting change");
      }
      // A clear must carry an empty string rather than null, since null values were rejected just
      // above.
      if (setting.clear() && !setting.value().isEmpty()) {
        throw new IllegalArgumentException("Clear with a value");
      }
    }
  }

  private static void requireId(String id) {
    // isBlank also rejects whitespace-only IDs; the length limit is inclusive, so 128 characters
    // pass and 129 fail.
    if (id == null || id.isBlank() || id.length() > 128) {
      throw new IllegalArgumentException("Invalid setup ID");
    }
  }

  /**
   * Only the two preset IDs count here; roster counts alone do not make this true.
   */
  public boolean usesRosterContext() {
    return matchPresetId != null || rosterPresetId != null;
  }

  /**
   * Still passes through the constructor, so the setting changes get the full validation.
   */
  public static SetupPatch settings(List<ApplyGameSettingOverridesPayload.Change> changes) {
    return new SetupPatch(null, null, null, null, null, List.of(), false, changes);
  }
}

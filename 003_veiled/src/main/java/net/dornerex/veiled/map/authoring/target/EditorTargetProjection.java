package net.dornerex.veiled.map.authoring.target;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Parses a dotted validation path into an [EditorTarget].
public final class EditorTargetProjection {
    /**
     * The optional trailing `.…` group maps any nested field to its enclosing region. For example,
     * `playerSlots[2].house.anything` resolves to HOUSE with index 2.
     */
    private static final Pattern SLOT = Pattern
            .compile("playerSlots\\[(\\d+)]\\.(house|meetingSeat)(?:\\..*)?");
    private static final Pattern EXECUTION = Pattern
            .compile("executionPositions\\[(\\d+)](?:\\..*)?");

    private EditorTargetProjection() {
    }

    /// Returns the editor target addressed by a validation path.
    ///
    /// @param path the dotted validation path (e.g. `playerSlots[0].house`)
    /// @return the addressed editor target, or `null` when the path names no
    ///         editable position region
    public static EditorTarget fromValidationPath(String path) {
        // The trailing dot in the prefix test stops a sibling name such as `daySpawnX` from
        // matching. The path must not be null.
        if (path.equals("daySpawn") || path.startsWith("daySpawn.")) {
            return EditorTarget.daySpawn();
        }
        if (path.equals("meetingArea") || path.startsWith("meetingArea.")) {
            return EditorTarget.meetingArea();
        }
        Matcher slot = SLOT.matcher(path);
        if (slot.matches()) {
            // `\d+` admits only digits, but a number beyond int range makes parseInt throw
            // NumberFormatException instead of returning null.
            return new EditorTarget(slot.group(2).equals("house") ? EditorTargetKind.HOUSE : EditorTargetKind.SEAT,
                    Integer.parseInt(slot.group(1)));
        }
        Matcher execution = EXECUTION.matcher(path);
        return execution.matches()
                ? new EditorTarget(EditorTargetKind.EXECUTION, Integer.parseInt(execution.group(1))) : null;
    }
}

/*
 * Turns a validation path into the editor target it refers to: two fixed names first, then the
 * player-slot and execution patterns with their parsed index, and null for any other path.
 */
package net.dornerex.veiled.network;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornerex.veiled.map.EditorTarget;
import net.dornerex.veiled.map.EditorTargetKind;

final class EditorTargetProjection {
    /**
     * matches() needs the whole path to fit; for example, "playerSlots[3].house" gives HOUSE 3 and
     * "playerSlots[3].meetingSeat" gives SEAT 3.
     */
    private static final Pattern SLOT = Pattern.compile("playerSlots\\[(\\d+)]\\.(house|meetingSeat)");
    private static final Pattern EXECUTION = Pattern.compile("executionPositions\\[(\\d+)]");

    private EditorTargetProjection() {}

    static EditorTarget fromValidationPath(String path) {
        if (path.equals("daySpawn")) return EditorTarget.daySpawn();
        if (path.equals("meetingArea")) return EditorTarget.meetingArea();
        Matcher slot = SLOT.matcher(path);
        if (slot.matches()) {
            // parseInt throws NumberFormatException if the digit run is beyond the int range.
            return new EditorTarget(slot.group(2).equals("house")
                    ? EditorTargetKind.HOUSE : EditorTargetKind.SEAT, Integer.parseInt(slot.group(1)));
        }
        Matcher execution = EXECUTION.matcher(path);
        return execution.matches() ? new EditorTarget(EditorTargetKind.EXECUTION,
                Integer.parseInt(execution.group(1))) : null;
    }
}

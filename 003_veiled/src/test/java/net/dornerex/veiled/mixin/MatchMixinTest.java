package net.dornerex.veiled.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import net.dornerex.veiled.network.MatchRun;
import org.junit.jupiter.api.Test;

/** The server mixins' effects in the shared match run (see MatchRun). */
class MatchMixinTest {
    /** M07: a player's team message to a non-administrator is refused; an administrator's goes to the team. */
    @Test
    void teamMessagesNeedAnAdministrator() throws Exception {
        String printed = MatchRun.printed();
        // error.veiled.chat.admin_only
        assertTrue(printed.contains("[p1] Only administrators can use team messages here."), printed);
        assertFalse(printed.contains("<p1> hello"), printed);
        assertTrue(printed.contains("[p2] [veiled_game] <Dev> hi all"), printed);
    }

    /** M02: a player who leaves from the match's runtime level is saved at the permanent anchor, not in that level. */
    @Test
    void runtimePlayerIsSavedAtTheAnchor() throws Exception {
        UUID p1 = UUID.nameUUIDFromBytes("OfflinePlayer:p1".getBytes(StandardCharsets.UTF_8));
        String saved;
        try (InputStream in = new GZIPInputStream(Files.newInputStream(MatchRun.dir().resolve("saves/world/playerdata/" + p1 + ".dat")))) {
            saved = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        assertTrue(saved.contains("minecraft:overworld") && !saved.contains("veiled:runtime"), saved);
    }
}

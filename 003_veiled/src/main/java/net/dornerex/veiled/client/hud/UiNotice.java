/*
 * Immutable queue entry pairing notice content with a key, group, priority and remaining display
 * ticks, validated on every construction.
 */
package net.dornerex.veiled.client.hud;

import java.util.Objects;

import net.dornerex.veiled.network.notice.UiNoticePriority;

/** A queued client notice with its remaining display duration. */
public record UiNotice<T>(String key, String group, T content,
        UiNoticePriority priority, long remainingTicks) {
    public UiNotice {
        Objects.requireNonNull(key);
        Objects.requireNonNull(group);
        Objects.requireNonNull(content);
        Objects.requireNonNull(priority);
        // Because withRemaining also builds through this check, asking for zero remaining ticks
        // throws instead of creating an expired notice.
        if (remainingTicks <= 0) {
            throw new IllegalArgumentException("Notice duration must be positive");
        }
    }

    public UiNotice<T> withRemaining(long remainingTicks) {
        return new UiNotice<>(key, group, content, priority, remainingTicks);
    }
}

package net.dornerex.veiled.server.assembly;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

/**
 * Owns construction-local resources until their aggregate is completely wired.
 * Release operations run in reverse construction order.
 */
public final class AssemblyRollback {
    private final Deque<BooleanSupplier> owners = new ArrayDeque<>();
    private boolean transferred;

    /** Opaque capability whose closure releases the corresponding construction resource. */
    public static final class Registration implements BooleanSupplier {
        private final BooleanSupplier release;

        private Registration(BooleanSupplier release) {
            this.release = release;
        }

        @Override
        public boolean getAsBoolean() {
            return release.getAsBoolean();
        }
    }

    public Registration own(BooleanSupplier release) {
        if (transferred) {
            throw new IllegalStateException("Construction ownership already transferred");
        }

        Registration registration = new Registration(Objects.requireNonNull(release));
        owners.push(registration);
        return registration;
    }

    /** Makes a registration first among currently-owned constructor resources. */
    public void prioritize(Registration registration) {
        if (transferred || !owners.remove(registration)) {
            throw new IllegalStateException("Unknown construction owner");
        }
        owners.push(registration);
    }

    void transfer() {
        transferred = true;
        owners.clear();
    }

    /** Hands owners that could not be settled during a failed constructor to server-managed cleanup. */
    void unwind(MinecraftServer server, Throwable failure) {
        if (transferred) {
            return;
        }

        FailedConstructionCleanup.adopt(server, owners, failure);
        owners.clear();
        transferred = true;
        FailedConstructionCleanup.advance(server);
    }
}

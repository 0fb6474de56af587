/*
 * A storage failure reported without failing the operation, labelled by the step that raised it.
 */
package net.dornerex.veiled.infrastructure.persistence;

import java.io.IOException;
import java.util.Objects;

public record StorageWarning(String operation, IOException cause) {
    public StorageWarning {
        Objects.requireNonNull(operation);
        Objects.requireNonNull(cause);
    }
}

/*
 * Thrown when an exclusive lock on a package lock file cannot be taken.
 */
package net.dornerex.veiled.map.packageio;

import java.io.IOException;

public final class PackageInUseException extends IOException {
    public PackageInUseException() { super("Package has active source leases"); }
}

/*
 * Callback that receives a publication checkpoint; NONE ignores every checkpoint.
 */
package net.dornerex.veiled.map;

@FunctionalInterface
public interface PublicationFaultInjector {
    PublicationFaultInjector NONE = checkpoint -> {};

    void after(PublicationCheckpoint checkpoint);
}

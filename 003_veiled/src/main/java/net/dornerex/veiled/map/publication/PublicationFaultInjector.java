/*
 * Callback that receives a publication checkpoint; NONE ignores every call.
 */
package net.dornerex.veiled.map.publication;

@FunctionalInterface
public interface PublicationFaultInjector {
    PublicationFaultInjector NONE = checkpoint -> {
    };

    void after(PublicationCheckpoint checkpoint);
}

// Stand-in for authlib's player profile (no registry serves it); written from this mod's callers.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account id and name. */
public record GameProfile(UUID id, String name) {
}

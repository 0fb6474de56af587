// Stand-in for authlib's profile lookup result (no registry serves it); written from this mod's callers.
package com.mojang.authlib.services;

import com.mojang.authlib.GameProfile;

/** The profile a session check confirmed. */
public record ProfileResult(GameProfile profile) {
}

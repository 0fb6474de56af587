// Stand-in for Brigadier's exception kind marker (no registry serves it); written from this mod's callers.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}

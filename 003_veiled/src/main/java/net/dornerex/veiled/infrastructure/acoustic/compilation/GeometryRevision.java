package net.dornerex.veiled.infrastructure.acoustic.compilation;

import net.dornerex.veiled.map.model.geometry.PlayArea;
import net.dornerex.veiled.map.model.geometry.VerticalPlayBounds;

/** World-bounds revision used by geometry snapshot reuse. */
public record GeometryRevision(PlayArea area, VerticalPlayBounds bounds, long worldRevision) { }

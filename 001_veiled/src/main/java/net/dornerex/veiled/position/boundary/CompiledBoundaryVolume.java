/*
 * Joins a source volume with the contract and compiled shape built for it, passing the shape's
 * parts through unchanged; only package code can construct it.
 */
package net.dornerex.veiled.position.boundary;

import java.util.List;

public final class CompiledBoundaryVolume {
	private final BoundaryVolume source;
	private final BoundaryGeometryContract contract;
	private final BoundaryShape shape;

	CompiledBoundaryVolume(BoundaryVolume source, BoundaryGeometryContract contract, BoundaryShape shape) {
		this.source = source;
		this.contract = contract;
		this.shape = shape;
	}

	public BoundaryVolume source() {return source;}

	public BoundaryGeometryContract contract() {return contract;}

	public BoundaryVector origin() {return shape.origin();}

	public List<BoundaryVector> contour() {return shape.contour();}

	public List<BoundaryPlane> planes() {return shape.planes();}

	public List<BoundaryBox> forbidden() {return shape.forbidden();}

	/**
	 * A world box is inside when, after rebasing to the shape's origin, its extent along each
	 * plane normal exceeds that plane's offset by at most the contact skin, and it overlaps no
	 * forbidden cell. E.g. with local x from 0 to 10, a body reaching 10.00000005 still passes
	 * under a 1e-7 skin.
	 */
	public boolean contains(BoundaryBox worldBody) {
		var body = worldBody.relativeTo(origin());
		return planes().stream().allMatch(plane -> body.support(plane.normal()) - plane.offset() <= contract.contactSkin())
				&& forbidden().stream().noneMatch(body::overlaps);
	}
}

/*
 * Turns a finished rectangle, drawn with the outline kept horizontal, into a block added to the
 * building, then fires a model-changed event. The block is placed at the minimum X and Y of the
 * corners and at the first corner's height. Its outline is stored as 2D offsets from that
 * placement, and it starts 2.4 units tall.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.model.building.Block;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.glu.GLU;

import java.util.List;

public class RectangleBlockTool extends RectangleTool {
	private final GLU glu = new GLU();

	public RectangleBlockTool(MainController mainController) {
		super(mainController, true);
	}

	@Override
	protected void create(List<Vector3d> points) {
		var origin = getOrigin(points);
		var block = new Block();
		// For corners (2,3,1),(5,3,1),(5,7,1),(2,7,1): origin is (2,3), location (2,3,1), and the
		// outline is (0,0),(3,0),(3,4),(0,4).
		block.setLocation(new Vector3d(origin.getX(), origin.getY(), points.get(0).getZ()));
		block.setHeight(2.4);
		block.setPoints(ListFunctions.map(points, point -> new Vector2d(
			point.getX() - origin.getX(),
			point.getY() - origin.getY())));
		var building = mainController.getBuilding();
		building.addBuildingItem(block);
		mainController.getEventBus().fireModelChanged();
	}

	/**
	 * Minimum X and minimum Y are taken independently, so for a rotated outline the origin need
	 * not be a corner.
	 */
	private static Vector2d getOrigin(List<Vector3d> points) {
		return new Vector2d(
			ListFunctions.min(ListFunctions.map(points, point -> point.getX())),
			ListFunctions.min(ListFunctions.map(points, point -> point.getY())));
	}
}

/*
 * Turns a finished rectangle of any orientation into a polygon added to the building, then fires a
 * model-changed event. Its location is the per-axis minimum of the corners, and its points are 3D
 * offsets from that location.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.model.building.Polygon;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.glu.GLU;

import java.util.List;

public class RectanglePolygonTool extends RectangleTool {
	private final GLU glu = new GLU();

	public RectanglePolygonTool(MainController mainController) {
		super(mainController, false);
	}

	@Override
	protected void create(List<Vector3d> points) {
		var origin = getOrigin(points);
		var polygon = new Polygon();
		// For a vertical rectangle (1,0,0),(4,0,0),(4,0,3),(1,0,3): location is (1,0,0) and the
		// points become (0,0,0),(3,0,0),(3,0,3),(0,0,3).
		polygon.setLocation(new Vector3d(origin.getX(), origin.getY(), origin.getZ()));
		polygon.setPoints(ListFunctions.map(points, point -> new Vector3d(
			point.getX() - origin.getX(),
			point.getY() - origin.getY(),
			point.getZ() - origin.getZ())));
		var building = mainController.getBuilding();
		building.addBuildingItem(polygon);
		mainController.getEventBus().fireModelChanged();
	}

	/**
	 * Each axis is minimised on its own, so for a tilted rectangle the origin need not be a
	 * corner.
	 */
	private static Vector3d getOrigin(List<Vector3d> points) {
		return new Vector3d(
			ListFunctions.min(ListFunctions.map(points, point -> point.getX())),
			ListFunctions.min(ListFunctions.map(points, point -> point.getY())),
			ListFunctions.min(ListFunctions.map(points, point -> point.getZ())));
	}
}

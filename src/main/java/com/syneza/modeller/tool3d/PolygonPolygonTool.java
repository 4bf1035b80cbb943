/*
 * Turns the points of a drawn polygon into a Polygon and adds it to the building, keeping all
 * three coordinates. The location is the minimum of the points on each axis, so every stored
 * offset is non-negative. For example, (1,2,3) and (4,0,5) give location (1,0,3) and offsets
 * (0,2,0) and (3,0,2).
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.Polygon;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.List;

public class PolygonPolygonTool extends PolygonTool {

    public PolygonPolygonTool(MainController mainController) {
        super(mainController, false);
    }

    /**
     * No validity check runs here, so every call adds a polygon and fires a model change.
     */
    @Override
    protected void create(List<Vector3d> points) {
        Vector3d origin = getOrigin(points);
        Polygon polygon = new Polygon();
        polygon.setLocation(new Vector3d(origin.getX(), origin.getY(), origin.getZ()));
        polygon.setPoints(ListFunctions.map(points, p -> new Vector3d(p).subtract(origin)));

        Building building = mainController.getBuilding();
        building.addBuildingItem(polygon);
        mainController.getEventBus().fireModelChanged();
    }

    /**
     * Each axis is minimised on its own, so the corner need not be one of the input points.
     */
    private static Vector3d getOrigin(List<Vector3d> points) {
        return new Vector3d(ListFunctions.min(ListFunctions.map(points, Vector3d::getX)), ListFunctions.min(ListFunctions.map(points, Vector3d::getY)), ListFunctions.min(ListFunctions.map(points, Vector3d::getZ)));
    }

    private static boolean isValid(List<Vector2d> points) {
        return true;
    }
}

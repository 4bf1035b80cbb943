/*
 * Turns the points of a drawn polygon into a Prism whose base is stored as 3D offsets from the
 * per-axis minimum corner. Before the prism is built, the base order is set so its normal does not
 * point downward. The prism is then added to the building and a model change is fired.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.Prism;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.Collections;
import java.util.List;

public class PolygonPrismTool extends PolygonTool {

    public PolygonPrismTool(MainController mainController) {
        super(mainController, false);
    }

    @Override
    protected void create(List<Vector3d> points) {
        Vector3d origin = getOrigin(points);
        List<Vector3d> base = ListFunctions.map(points, p -> new Vector3d(p).subtract(origin));

        // Make the base face upwards
        if (GeomUtil.getNormal(base).getZ() < 0) {
            Collections.reverse(base);
        }

        Prism prism = new Prism();
        prism.setLocation(new Vector3d(origin.getX(), origin.getY(), origin.getZ()));
        prism.setBase(base);

        Building building = mainController.getBuilding();
        building.addBuildingItem(prism);
        mainController.getEventBus().fireModelChanged();
    }

    /**
     * Same per-axis minimum as the polygon tool, so all base offsets are non-negative.
     */
    private static Vector3d getOrigin(List<Vector3d> points) {
        return new Vector3d(ListFunctions.min(ListFunctions.map(points, Vector3d::getX)), ListFunctions.min(ListFunctions.map(points, Vector3d::getY)), ListFunctions.min(ListFunctions.map(points, Vector3d::getZ)));
    }

    private static boolean isValid(List<Vector2d> points) {
        return true;
    }
}

/*
 * Turns the points of a drawn polygon into a Block and adds it to the building. The block is
 * placed at the minimum x and y of the points and the z of the first point, with its outline
 * stored as 2D offsets from there and a fixed height of 2.4. An outline whose edges cross is
 * rejected, and then nothing is added and no change event fires.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.List;

public class PolygonBlockTool extends PolygonTool {

    public PolygonBlockTool(MainController mainController) {
        super(mainController, true);
    }

    /**
     * Example: points (2,3,1), (5,3,1) and (5,7,1) give origin (2,3), location (2,3,1) and outline
     * (0,0), (3,0), (3,4); z values other than the first point's are dropped.
     */
    @Override
    protected void create(List<Vector3d> points) {
        Vector2d origin = getOrigin(points);
        Block block = new Block();
        block.setLocation(new Vector3d(origin.getX(), origin.getY(), points.get(0).getZ()));
        block.setHeight(2.4);
        block.setPoints(GeomUtil.removeDuplicate2d(ListFunctions.map(points, p -> new Vector2d(p.getX() - origin.getX(),  p.getY() - origin.getY()))));

        if (isValid(block.getPoints())) {
            Building building = mainController.getBuilding();
            building.addBuildingItem(block);
            // Notifies listeners only after the block is in the building.
            mainController.getEventBus().fireModelChanged();
        }
    }

    private static Vector2d getOrigin(List<Vector3d> points) {
        return new Vector2d(ListFunctions.min(ListFunctions.map(points, Vector3d::getX)), ListFunctions.min(ListFunctions.map(points, Vector3d::getY)));
    }

    private static boolean isValid(List<Vector2d> points) {
        return !anySelfIntersection(points);
    }

    /**
     * Tests each edge against every later edge that does not share a vertex with it: starting at
     * first1 + 2 skips the next edge, and the first/last pair is skipped because it closes the
     * loop. With four points only the pairs (0,2) and (1,3) are tested, and a triangle has no pair
     * to test, so it is never flagged.
     */
    static boolean anySelfIntersection(List<Vector2d> points) {
        for (int first1 = 0; first1 < points.size(); first1++) {
            Vector2d p1Point = points.get(first1);
            Vector2d p2Point = points.get((first1 + 1 ) % points.size());

            Line3d line1 = new Line3d(new Vector3d(p1Point.getX(), p1Point.getY(), 0), new Vector3d(p2Point.getX(), p2Point.getY(), 0));
            for (int first2 = first1 + 2; first2 < points.size(); first2++) {
                // The first and last edges share a vertex
                if (first1 == 0 && first2 == points.size() - 1) {
                    continue;
                }
                Vector2d p3Point = points.get(first2);
                Vector2d p4Point = points.get((first2 + 1 ) % points.size());
                Line3d line2 = new Line3d(new Vector3d(p3Point.getX(), p3Point.getY(), 0), new Vector3d(p4Point.getX(), p4Point.getY(), 0));
                if (line1.intersection2d(line2) != null) {
                    return true;
                }
            }
        }
        return false;
    }
}

/*
 * Turns the PolyLoop of a Surface or Opening element into a list of points, the reverse of what
 * BuildingToGbxmlConverter writes. Points are gathered first as Vector3d, whose equals compares
 * values, so the closing point can be detected. They are converted to Point3d only after that.
 */
package com.gsl.buildinggenerator.conversion;

import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Reads the geometry of gbXML Surface and Opening elements.
 */
public class GbxmlGeometryParser {

    /**
     * The points of PlanarGeometry/PolyLoop, in document order. A point with two coordinates gets
     * z = 0, a point with fewer is skipped, and a last point equal to the first is dropped. Returns
     * an empty list when the element has no planar geometry.
     */
    public static List<Point3d> getSurfacePoints(Element element) {
        // Children are looked up in the element's own namespace, so files with or without the
        // gbXML namespace both work, but a child in any other namespace is not found.
        Namespace namespace = element.getNamespace();
        List<Vector3d> points = new ArrayList<>();
        Element planarGeometry = element.getChild("PlanarGeometry", namespace);
        Element polyLoop = planarGeometry == null ? null : planarGeometry.getChild("PolyLoop", namespace);
        if (polyLoop != null) {
            for (Element cartesianPoint : polyLoop.getChildren("CartesianPoint", namespace)) {
                List<Element> coordinates = cartesianPoint.getChildren("Coordinate", namespace);
                if (coordinates.size() < 2) {
                    continue;
                }
                // trim removes the whitespace left by indented files. Text that is not a number
                // throws NumberFormatException, and coordinates after the third are ignored.
                double x = Double.parseDouble(coordinates.get(0).getText().trim());
                double y = Double.parseDouble(coordinates.get(1).getText().trim());
                double z = coordinates.size() > 2 ? Double.parseDouble(coordinates.get(2).getText().trim()) : 0;
                points.add(new Vector3d(x, y, z));
            }
        }
        // Some files close the loop by repeating the first point
        if (points.size() > 1 && points.get(0).equals(points.get(points.size() - 1))) {
            points.remove(points.size() - 1);
        }
        List<Point3d> result = new ArrayList<>();
        for (Vector3d point : points) {
            result.add(point.toPoint());
        }
        return result;
    }
}

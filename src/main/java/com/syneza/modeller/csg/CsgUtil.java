/*
 * Runs union, intersection and subtraction on solids given as lists of faces, where each face is a
 * list of points. Each face becomes a Csg Polygon, the Csg operation runs, and the resulting
 * polygons are turned back into point lists. Vertex order is reversed on the way into Csg and
 * reversed again on the way out, so output faces keep the caller's winding while Csg sees the
 * opposite winding.
 */
package com.syneza.modeller.csg;

import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CsgUtil {
    public static List<List<Vector3d>> union(List<List<Vector3d>> solid1, List<List<Vector3d>> solid2) {
        // An empty operand skips Csg entirely: union hands back the other argument itself, not a
        // copy.
        if (solid1.isEmpty()) {
            return solid2;
        }
        if (solid2.isEmpty()) {
            return solid1;
        }
        final Csg solid = createCsgSolid(solid1).union(createCsgSolid(solid2));
        return toVectors(solid.getPolygons());
    }

    public static List<List<Vector3d>> intersect(List<List<Vector3d>> solid1, List<List<Vector3d>> solid2) {
        if (solid1.isEmpty()) {
            // Intersecting with an empty solid gives an immutable empty list, whichever side is
            // empty.
            return Collections.emptyList();
        }
        if (solid2.isEmpty()) {
            return Collections.emptyList();
        }
        final Csg solid = createCsgSolid(solid1).intersect(createCsgSolid(solid2));
        return toVectors(solid.getPolygons());
    }

    public static List<List<Vector3d>> subtract(List<List<Vector3d>> solid1, List<List<Vector3d>> solid2) {
        if (solid1.isEmpty()) {
            return Collections.emptyList();
        }
        // Subtracting an empty solid returns solid1 itself, while an empty solid1 yields an
        // immutable empty list.
        if (solid2.isEmpty()) {
            return solid1;
        }
        final Csg solid = createCsgSolid(solid1).subtract(createCsgSolid(solid2));
        return toVectors(solid.getPolygons());
    }

    private static Csg createCsgSolid(List<List<Vector3d>> faces) {
        final List<Polygon> polygons = new ArrayList<>();
        for (List<Vector3d> face : faces) {
            final List<Vector> vertices = new ArrayList<>();
            for (Vector3d point : face) {
                vertices.add(new Vector(point.getX(), point.getY(), point.getZ()));
            }
            // When the plane computed for a face comes out NaN, tryCreate returns empty and the
            // face is left out of the solid without any error.
            Polygon.tryCreate(ListFunctions.reverse(vertices), null)  // Reversed!
                    .ifPresent(polygons::add);
        }
        return Csg.fromPolygons(polygons);
    }

    private static List<List<Vector3d>> toVectors(Collection<Polygon> polygons) {
        final List<List<Vector3d>> faces = new ArrayList<>();
        for (Polygon polygon : polygons) {
            final List<Vector3d> face = new ArrayList<>();
            for (Vector point : polygon.getVertices()) {
                face.add(new Vector3d(point.getX(), point.getY(), point.getZ()));
            }
            // Reversed again
            Collections.reverse(face);
            faces.add(face);
        }
        return faces;
    }
}

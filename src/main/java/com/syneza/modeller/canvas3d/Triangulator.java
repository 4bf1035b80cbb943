/*
 * Triangulates a planar 3d polygon with holes. All points are rotated using the polygon's normal
 * and +z, consecutive near-equal points are dropped, and the flat outline is triangulated with
 * poly2tri after exactly repeated holes are removed and the remaining holes are offset. Ear
 * clipping is the fallback when poly2tri throws or overflows the stack. The triangles are then
 * rotated back with the inverse matrix, and no state is kept between calls.
 */
package com.syneza.modeller.canvas3d;

import com.google.common.collect.Lists;
import com.gsl.gwt.shared.XYZ;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.TriangulationPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Triangulator {
    private static final Logger log = LoggerFactory.getLogger(Triangulator.class);

    public List<List<Vector3d>> triangulate(List<Vector3d> polygon, List<List<Vector3d>> holePolygons) {
        if (polygon.isEmpty()) {
            throw new IllegalArgumentException("Polygon is empty");
        }
        Matrix4d m = getHorizontalTransformation(polygon);
        List<Vector3d> horizontalPolygon = transformPoints(polygon, m);
        // Copied into an ArrayList because Lists.transform is a lazy view that rebuilds each hole
        // on every access, which would lose the in-place removals made below.
        List<List<Vector3d>> horizontalHoles = new ArrayList<>(Lists.transform(holePolygons, (hole) -> transformPoints(hole, m)));

        // drop consecutive points that are too close to each other
        removeDuplicatePoints(horizontalPolygon);
        horizontalHoles.forEach((holePolygon) -> removeDuplicatePoints(holePolygon));

        // With fewer than three points left there is nothing to split, so the original,
        // untransformed polygon is returned as a single piece.
        if (horizontalPolygon.size() < 3) {
            // Don't bother triangulating
            return Arrays.asList(polygon);
        }
        List<List<Vector3d>> triangles = triangulate2d(horizontalPolygon, horizontalHoles);
        // The result is a lazy view, so every access re-runs m.inverse() and the transform for
        // that triangle.
        return Lists.transform(triangles, (triangle) -> transformPoints(triangle, m.inverse()));
    }

    private void removeDuplicatePoints(List<Vector3d> polygon) {
        // Each point is compared with the point just before it in the input, even when that one
        // was removed, so a run of points that are each within tolerance of their neighbour
        // collapses to its first point. The last point is never compared with the first.
        Vector3d lastPoint = null;
        Iterator<Vector3d> iterator = polygon.iterator();
        while (iterator.hasNext()) {
            Vector3d p = iterator.next();
            if (lastPoint != null && p.equalsWithTolerance(lastPoint)) {
                iterator.remove();
            }
            lastPoint = p;
        }
    }

    List<List<Vector3d>> triangulate2d(List<Vector3d> polygon, List<List<Vector3d>> holes) {
        // Holes are checked for exact duplicates first, and each remaining hole is offset by 0.001
        // with GeomUtil.offset before it is added to the poly2tri polygon.
        holes = removeDuplicatePolygons(holes);
        List<PolygonPoint> polygonPoints = Lists.transform(polygon, (point) -> new PolygonPoint(point.getX(), point.getY()));
        // Any Exception or StackOverflowError from building or triangulating hands the outer
        // polygon alone to EarClipperTriangulator; the holes are not passed to it.
        try {
            Polygon triangulated = new Polygon(polygonPoints);
            holes.forEach((hole) -> {
                Optional<List<Vector3d>> offsetHole = GeomUtil.offset(hole, 0.001);
                Polygon p = new Polygon(Lists.transform(offsetHole.get(),
                    (point) -> new PolygonPoint(point.getX(), point.getY())));
                triangulated.addHole(p);
            });
            // The rotated polygon lies at a single z, so the first point's z is given to every
            // output vertex.
            double z = polygon.get(0).getZ();
            Poly2Tri.triangulate(triangulated);
            return toPoints(triangulated, z);
        } catch (Exception | StackOverflowError e) {
            // fall back to ear clipping when poly2tri fails
            return new EarClipperTriangulator().triangulate2d(polygon);
        }
    }

    /**
     * Removes polygons that exactly duplicate an earlier polygon in the list.
     */
    private List<List<Vector3d>> removeDuplicatePolygons(List<List<Vector3d>> polygons) {
        List<List<Vector3d>> uniquePolygons = new ArrayList<>();
        for (List<Vector3d> polygon : polygons) {
            boolean duplicate = false;
            for (List<Vector3d> existing : uniquePolygons) {
                if (isDuplicate(polygon, existing)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                uniquePolygons.add(polygon);
            }
        }
        return uniquePolygons;
    }

    /**
     * Two polygons match only when they have equal size and exactly equal coordinates at every
     * index (plain ==, no tolerance). The same ring starting at another vertex, or running the
     * other way, therefore counts as different.
     */
    private boolean isDuplicate(List<Vector3d> polygon1, List<Vector3d> polygon2) {
        if (polygon1.size() != polygon2.size()) {
            return false;
        }
        for (int i = 0; i < polygon1.size(); i++) {
            if (polygon1.get(i).getX() != polygon2.get(i).getX()) {
                return false;
            }
            if (polygon1.get(i).getY() != polygon2.get(i).getY()) {
                return false;
            }
            if (polygon1.get(i).getZ() != polygon2.get(i).getZ()) {
                return false;
            }
        }
        return true;
    }


    private List<List<Vector3d>> toPoints(Polygon triangles, double z) {
        // Each poly2tri triangle becomes a three-point list that keeps its x and y and takes the
        // given z.
        List<List<Vector3d>> returnedTriangles = new ArrayList<>();
        for (DelaunayTriangle triangle : triangles.getTriangles()) {
            List<Vector3d> polygon = new ArrayList<>();
            for (TriangulationPoint p : triangle.points) {
                polygon.add(new Vector3d(p.getX(), p.getY(), z));
            }
            returnedTriangles.add(polygon);
        }
        return returnedTriangles;
    }

    private List<Vector3d> transformPoints(List<? extends XYZ> polygon, Matrix4d m) {
        // Returns a new ArrayList, so callers can remove points from it without changing the
        // input.
        List<Vector3d> transformed = new ArrayList<>();
        for (XYZ point : polygon) {
            Vector3d v = new Vector3d(point.getX(), point.getY(), point.getZ());
            Vector3d t = m.transform3d(v);
            transformed.add(new Vector3d(new double[]{t.getX(), t.getY(), t.getZ(), 1}));
        }
        return transformed;
    }

    private Matrix4d getHorizontalTransformation(List<Vector3d> polygon) {
        // Rotates by the angle acos(normal · z) about the axis normal × z; for example, a normal
        // of (1, 0, 0) gives angle π/2 and axis (0, -1, 0). When the normal is parallel to z the
        // cross product vanishes, so identity is used for +z, and for -z a π turn about X is used,
        // which flips y and z.
        Vector3d normal = GeomUtil.getNormal(polygon);
        Vector3d axis = new Vector3d(0, 0, 1);
        double angle = Math.acos(normal.dot(axis));
        Vector3d c = normal.cross(axis);
        if (c.length() < 0.0001) {
            return normal.getZ() > 0 ? Matrix4d.identity() : Matrix4d.rotationX(Math.PI);
        } else {
            return Matrix4d.rotation(angle, c.normalize());
        }
    }
}

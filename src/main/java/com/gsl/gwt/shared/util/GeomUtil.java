/*
 * Computes properties of polygons given as ordered vertex lists, all from static methods that
 * leave their input lists unchanged. The area vector from Newell's method gives both the normal
 * and the area, and cleanup steps drop repeated and collinear points. The offset chains these
 * together: it deduplicates, takes the normal, moves each corner along the mitre of its two edge
 * normals, and checks that the new normal still agrees. The point test projects onto a coordinate
 * plane chosen from the same normal.
 */
package com.gsl.gwt.shared.util;

import com.gsl.gwt.shared.XYZ;
import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Polygon helpers. A polygon is a list of points with no closing duplicate; its normal follows
 * the right-hand rule, so counter-clockwise in plan points up.
 */
public final class GeomUtil {
    private GeomUtil() {
    }

    /**
     * The unit normal by Newell's method, or the zero vector for a degenerate polygon.
     */
    public static Vector3d getNormal(List<? extends XYZ> polygon) {
        return getAreaVector(polygon).normalize();
    }

    /**
     * Adds up the projected cross terms for every edge, including the closing one from the last
     * point to the first. Halving gives a vector whose direction is the right-hand normal and
     * whose length is the area of a planar polygon. Example: the unit square
     * (0,0),(1,0),(1,1),(0,1) in z=0 gets z terms 0, 0, 2 and 0, so the result is (0,0,1).
     */
    private static Vector3d getAreaVector(List<? extends XYZ> polygon) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < polygon.size(); i++) {
            XYZ a = polygon.get(i);
            XYZ b = polygon.get((i + 1) % polygon.size());
            x += (a.getY() - b.getY()) * (a.getZ() + b.getZ());
            y += (a.getZ() - b.getZ()) * (a.getX() + b.getX());
            z += (a.getX() - b.getX()) * (a.getY() + b.getY());
        }
        return new Vector3d(x / 2, y / 2, z / 2);
    }

    /**
     * The length of the area vector, so it is never negative whatever the winding, and it is the
     * true area only for a planar polygon.
     */
    public static double getArea(List<Vector3d> polygon) {
        return getAreaVector(polygon).length();
    }

    /**
     * The mean of the vertices, not the area centroid; for an empty list the factor is 1.0 / 0,
     * which is infinity.
     */
    public static Vector3d getAveragePoint(List<Vector3d> polygon) {
        Vector3d sum = new Vector3d();
        for (Vector3d point : polygon) {
            sum = sum.add(point);
        }
        return sum.multiply(1.0 / polygon.size());
    }

    /**
     * Drops each point equal, within tolerance, to the one kept before it, and the last when it
     * equals the first.
     */
    public static List<Vector3d> removeDuplicate(List<Vector3d> polygon) {
        List<Vector3d> result = new ArrayList<>();
        for (Vector3d point : polygon) {
            // Compares against the last kept point, not the last one seen, so a run of near-equal
            // points collapses to its first point.
            if (result.isEmpty() || !point.equalsWithTolerance(result.get(result.size() - 1))) {
                result.add(point);
            }
        }
        // Loops because several trailing points may match the first, and the size check keeps a
        // single point. Example: A, B, A', A'' becomes A, B.
        while (result.size() > 1 && result.get(result.size() - 1).equalsWithTolerance(result.get(0))) {
            result.remove(result.size() - 1);
        }
        return result;
    }

    public static List<Vector2d> removeDuplicate2d(List<Vector2d> polygon) {
        return ListFunctions.map(removeDuplicate(ListFunctions.map(polygon, Vector3d::new)), Vector2d::new);
    }

    /**
     * Drops every point that lies on the straight line between its neighbours.
     */
    public static List<Vector3d> removeCollinear(List<Vector3d> polygon) {
        // Works on a copy and restarts the scan after each removal, because removing a point
        // changes its neighbours' neighbours. Example: (0,0),(1,0),(2,0),(2,2) loses (1,0) on the
        // first pass.
        List<Vector3d> result = new ArrayList<>(polygon);
        boolean removed = true;
        while (removed && result.size() > 2) {
            removed = false;
            for (int i = 0; i < result.size(); i++) {
                Vector3d previous = result.get((i + result.size() - 1) % result.size());
                Vector3d next = result.get((i + 1) % result.size());
                if (result.get(i).subtract(previous).isParallelTo(next.subtract(result.get(i)))) {
                    result.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * An empty list gives an inverted box, which intersects nothing.
     */
    public static BoundingBox3d getBoundingBox(List<? extends XYZ> points) {
        double[] min = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
        double[] max = {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (XYZ point : points) {
            double[] p = {point.getX(), point.getY(), point.getZ()};
            for (int i = 0; i < 3; i++) {
                min[i] = Math.min(min[i], p[i]);
                max[i] = Math.max(max[i], p[i]);
            }
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /**
     * Even-odd test of p against a planar polygon in any orientation, made in the coordinate
     * plane that the polygon's normal is most nearly perpendicular to. The distance of p from the
     * polygon's plane is not checked.
     */
    public static boolean pointInPoly(List<? extends XYZ> polygon, Vector3d p) {
        // Drops the axis with the largest normal component: u and v are the two coordinate indices
        // kept (0 x, 1 y, 2 z). Normal (0,0,1) gives u 0 and v 1, so the test runs in x and y.
        Vector3d normal = getNormal(polygon);
        double nx = Math.abs(normal.getX());
        double ny = Math.abs(normal.getY());
        double nz = Math.abs(normal.getZ());
        int u = nx >= ny && nx >= nz ? 1 : 0;
        int v = nz >= nx && nz >= ny ? 1 : 2;
        double pu = coordinate(p, u);
        double pv = coordinate(p, v);
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            double ui = coordinate(polygon.get(i), u);
            double vi = coordinate(polygon.get(i), v);
            double uj = coordinate(polygon.get(j), u);
            double vj = coordinate(polygon.get(j), v);
            // The strict comparisons count an edge only when its ends lie on opposite sides of the
            // line v = pv, which also keeps vj - vi nonzero. The second test asks whether the edge
            // crosses that line at a u greater than pu.
            if ((vi > pv) != (vj > pv) && pu < (uj - ui) * (pv - vi) / (vj - vi) + ui) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static double coordinate(XYZ p, int axis) {
        return axis == 0 ? p.getX() : axis == 1 ? p.getY() : p.getZ();
    }

    /**
     * Moves every edge outwards by distance within the polygon's plane (inwards when negative),
     * with mitred corners. Empty when the result folds over or has fewer than three points.
     */
    public static Optional<List<Vector3d>> offset(List<Vector3d> polygon, double distance) {
        List<Vector3d> points = removeDuplicate(polygon);
        Vector3d normal = getNormal(points);
        if (points.size() < 3 || normal.length() == 0) {
            return Optional.empty();
        }
        List<Vector3d> result = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Vector3d previous = points.get((i + points.size() - 1) % points.size());
            Vector3d point = points.get(i);
            Vector3d next = points.get((i + 1) % points.size());
            // The edge crossed with the normal points outward for a polygon wound around that
            // normal; the bottom edge of a counter-clockwise square in z=0 gives (0,-1,0).
            Vector3d n1 = point.subtract(previous).cross(normal).normalize();
            Vector3d n2 = next.subtract(point).cross(normal).normalize();
            double cos = n1.dot(n2);
            // A cosine near -1 means the edges almost double back, so 1 + cos nears zero and the
            // mitre grows without bound.
            if (cos <= -0.99) {
                return Optional.empty();
            }
            // Moving along n1 + n2 by distance / (1 + cos) keeps both adjacent edges exactly
            // distance away. Example: the unit square's corner (0,0) with distance 1 has n1
            // (-1,0,0), n2 (0,-1,0) and cos 0, so it moves to (-1,-1).
            result.add(point.add(n1.add(n2).multiply(distance / (1 + cos))));
        }
        // An inward offset large enough for the corners to cross can reverse the winding, and the
        // reversed normal shows it.
        return getNormal(result).dot(normal) > 0 ? Optional.of(result) : Optional.empty();
    }
}

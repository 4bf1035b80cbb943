/*
 * Walks the remaining outline repeatedly with a cursor, dropping collinear vertices and cutting
 * off ears as triangles. It stops when three points remain or a full lap removes nothing. The
 * winding is read once from the shoelace area, and every turn test is multiplied by it, so a
 * convex vertex scores positive for either winding.
 */
package com.syneza.modeller.canvas3d;

import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Triangulates a simple polygon lying flat in the XY plane by clipping ears. Used as the fallback
 * when poly2tri fails, so it has to cope with collinear and touching vertices: it never throws on
 * them, and if no ear can be found it stops and returns the triangles found so far.
 */
public class EarClipperTriangulator {
    private static final double EPSILON = 1e-10;

    /**
     * Holes are not supported. The triangles reuse the input points, so they keep their z, and
     * follow the winding of the input.
     */
    public List<List<Vector3d>> triangulate2d(List<Vector3d> polygon) {
        List<List<Vector3d>> triangles = new ArrayList<>();
        // A copy, so clipping never changes the caller's list.
        List<Vector3d> remaining = new ArrayList<>(polygon);
        // +1 for a counter-clockwise outline, -1 for a clockwise one
        double orientation = signedArea(remaining) < 0 ? -1 : 1;
        int i = 0;
        int misses = 0;
        // misses counts vertices visited in a row without a removal; once it reaches the vertex
        // count, a whole lap has failed and the loop stops instead of spinning.
        while (remaining.size() > 3 && misses < remaining.size()) {
            int n = remaining.size();
            Vector3d prev = remaining.get((i + n - 1) % n);
            Vector3d current = remaining.get(i);
            Vector3d next = remaining.get((i + 1) % n);
            double turn = cross(prev, current, next) * orientation;
            if (Math.abs(turn) <= EPSILON) {
                // A collinear vertex, or a zero-width spike: dropping it does not change the area
                remaining.remove(i);
                misses = 0;
            } else if (turn > 0 && isEar(prev, current, next, remaining, orientation)) {
                triangles.add(List.of(prev, current, next));
                remaining.remove(i);
                misses = 0;
            } else {
                i++;
                misses++;
            }
            // After a removal, i already names the following vertex; the modulo brings it, or the
            // incremented cursor, back into range.
            i = i % remaining.size();
        }
        // The last three points become a triangle only if they turn the outline's way with nonzero
        // area, so a flat remainder is dropped. Input of fewer than three points gives no
        // triangles.
        if (remaining.size() == 3 && signedArea(remaining) * orientation > EPSILON) {
            triangles.add(List.of(remaining.get(0), remaining.get(1), remaining.get(2)));
        }
        return triangles;
    }

    /**
     * A convex vertex is an ear when no other vertex lies inside its triangle or on its edges.
     * Vertices at the same place as a corner, such as touching vertices, do not block it.
     */
    private boolean isEar(Vector3d prev, Vector3d current, Vector3d next, List<Vector3d> polygon, double orientation) {
        for (Vector3d p : polygon) {
            if (samePosition(p, prev) || samePosition(p, current) || samePosition(p, next)) {
                continue;
            }
            // The >= -EPSILON tests count points on an edge as inside, so such a point blocks the
            // ear.
            if (cross(prev, current, p) * orientation >= -EPSILON
                    && cross(current, next, p) * orientation >= -EPSILON
                    && cross(next, prev, p) * orientation >= -EPSILON) {
                return false;
            }
        }
        return true;
    }

    private static boolean samePosition(Vector3d a, Vector3d b) {
        // Exact comparison of x and y only; z is ignored.
        return a.getX() == b.getX() && a.getY() == b.getY();
    }

    /**
     * Twice the signed area of the triangle a, b, c in XY: positive when it turns counter-clockwise.
     */
    private static double cross(Vector3d a, Vector3d b, Vector3d c) {
        // Example: (0,0), (1,0), (0,1) gives 1*1 - 0*0 = 1.
        return (b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX());
    }

    /**
     * Shoelace formula in XY: positive for a counter-clockwise polygon.
     */
    private static double signedArea(List<Vector3d> polygon) {
        double area = 0;
        for (int i = 0; i < polygon.size(); i++) {
            Vector3d a = polygon.get(i);
            Vector3d b = polygon.get((i + 1) % polygon.size());
            area += a.getX() * b.getY() - b.getX() * a.getY();
        }
        return area / 2;
    }
}

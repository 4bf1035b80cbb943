/*
 * Provides the segment tests used by the geometry code: clipping against a plane, crossings with a
 * plane or another segment in space or in plan, and a within-segment check. Each works with a
 * parameter t, where pointAt(0) is start and pointAt(1) is end. The plane tests take their signed
 * distances from Plane3d.
 */
package com.gsl.gwt.shared.geom;

/**
 * A segment from start to end. Only clip changes it.
 */
public class Line3d {
    private static final double EPSILON = 1e-9;

    private Vector3d start;
    private Vector3d end;

    public Line3d(Vector3d start, Vector3d end) {
        this.start = start;
        this.end = end;
    }

    public Vector3d getStart() {
        return start;
    }

    public Vector3d getEnd() {
        return end;
    }

    /**
     * The unit direction from start to end.
     */
    public Vector3d getDirection() {
        // A zero-length segment gives the zero vector, because normalize returns it unchanged.
        return end.subtract(start).normalize();
    }

    /**
     * Cuts away the part of the segment on the normal side of the plane. Returns true when
     * nothing remains.
     */
    public boolean clip(Plane3d plane) {
        double ds = plane.signedDistance(start);
        double de = plane.signedDistance(end);
        if (ds > 0 && de > 0) {
            return true;
        }
        if (ds > 0) {
            // Example: ds = 2 and de = -2 give t = 0.5, so start moves to the midpoint; pointAt
            // still reads the old start here. Points lying on the plane are kept, and when both
            // ends are on or behind it nothing changes.
            start = pointAt(ds / (ds - de));
        } else if (de > 0) {
            end = pointAt(ds / (ds - de));
        }
        return false;
    }

    /**
     * Where the segment crosses the plane, ends included, or null when it is parallel to the
     * plane or does not reach it.
     */
    public Vector3d intersect(Plane3d plane) {
        double ds = plane.signedDistance(start);
        double de = plane.signedDistance(end);
        if (Math.abs(ds - de) < EPSILON) {
            return null;
        }
        // Example: ds = 1 and de = -3 give t = 0.25.
        double t = ds / (ds - de);
        return t < 0 || t > 1 ? null : pointAt(t);
    }

    /**
     * The point of this line closest to the other line, or null when the lines are parallel or
     * pass further apart than tolerance. With infinite false both segments must reach the
     * crossing.
     */
    public Vector3d intersection(Line3d other, boolean infinite, double tolerance) {
        Vector3d d1 = end.subtract(start);
        Vector3d d2 = other.end.subtract(other.start);
        Vector3d r = start.subtract(other.start);
        double a = d1.dot(d1);
        double e = d2.dot(d2);
        double b = d1.dot(d2);
        double denominator = a * e - b * b;
        // denominator divided by a * e is the squared sine of the angle between the lines, so
        // lines whose squared sine is below EPSILON are rejected whatever their lengths.
        // Zero-length segments are rejected first.
        if (a < EPSILON || e < EPSILON || denominator < EPSILON * a * e) {
            return null;
        }
        double c = d1.dot(r);
        double f = d2.dot(r);
        // s and t are the parameters of the closest points on the two lines, found by setting the
        // derivatives of the squared distance to zero.
        double s = (b * f - c * e) / denominator;
        double t = (a * f - b * c) / denominator;
        if (!infinite) {
            // Turns the length tolerance into parameter units: a segment of length 10 with
            // tolerance 0.01 gets a margin of 0.001.
            double margin1 = tolerance / Math.sqrt(a);
            double margin2 = tolerance / Math.sqrt(e);
            if (s < -margin1 || s > 1 + margin1 || t < -margin2 || t > 1 + margin2) {
                return null;
            }
        }
        Vector3d p1 = pointAt(s);
        Vector3d p2 = other.pointAt(t);
        // The returned point lies on this line, not halfway between the two closest points.
        return p1.subtract(p2).length() > tolerance ? null : p1;
    }

    /**
     * Where the two segments cross in plan, ends included, or null. z is set to 0.
     */
    public Vector3d intersection2d(Line3d other) {
        double x1 = end.getX() - start.getX();
        double y1 = end.getY() - start.getY();
        double x2 = other.end.getX() - other.start.getX();
        double y2 = other.end.getY() - other.start.getY();
        // The 2D cross product of the two directions; the threshold is absolute, not scaled by the
        // segment lengths.
        double denominator = x1 * y2 - y1 * x2;
        if (Math.abs(denominator) < EPSILON) {
            return null;
        }
        double rx = other.start.getX() - start.getX();
        double ry = other.start.getY() - start.getY();
        double s = (rx * y2 - ry * x2) / denominator;
        double t = (rx * y1 - ry * x1) / denominator;
        if (s < -EPSILON || s > 1 + EPSILON || t < -EPSILON || t > 1 + EPSILON) {
            return null;
        }
        // Example: (0,0)-(2,0) against (1,-1)-(1,1) gives s = t = 0.5 and the point (1, 0, 0).
        return new Vector3d(start.getX() + s * x1, start.getY() + s * y1, 0);
    }

    /**
     * True when p, taken to lie on the line, falls within the segment; inclusive counts the ends.
     */
    public boolean pointOnLine(Vector3d p, boolean inclusive) {
        Vector3d d = end.subtract(start);
        double lengthSquared = d.lengthSquared();
        if (lengthSquared == 0) {
            return inclusive && p.equalsWithTolerance(start);
        }
        // Example: for (0,0,0)-(10,0,0) and p = (10,0,0), t = 1, which is within the segment only
        // when inclusive. The distance of p from the line is never checked.
        double t = p.subtract(start).dot(d) / lengthSquared;
        return inclusive ? t >= -EPSILON && t <= 1 + EPSILON : t > EPSILON && t < 1 - EPSILON;
    }

    private Vector3d pointAt(double t) {
        return start.add(end.subtract(start).multiply(t));
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}

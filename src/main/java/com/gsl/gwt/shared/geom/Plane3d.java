/*
 * Gives Line3d and other callers signed distances to a plane. A distance is positive on the side
 * the normal points to, and is in true length units because the constructor normalizes the normal.
 */
package com.gsl.gwt.shared.geom;

/**
 * An immutable plane through a point, with a unit normal.
 */
public class Plane3d {
    private final Vector3d point;
    private final Vector3d normal;

    public Plane3d(Vector3d point, Vector3d normal) {
        this.point = point;
        this.normal = normal.normalize();
    }

    public Vector3d getPoint() {
        return point;
    }

    public Vector3d getNormal() {
        return normal;
    }

    public Plane3d flip() {
        return new Plane3d(point, normal.reverse());
    }

    double signedDistance(Vector3d p) {
        return p.subtract(point).dot(normal);
    }

    public boolean onNormalSide(Vector3d p) {
        return signedDistance(p) > 0;
    }

    public double pointDistance(Vector3d p) {
        return Math.abs(signedDistance(p));
    }

    public Vector3d projectPoint(Vector3d p) {
        // Example: for the plane through the origin with normal (0, 0, 2), stored as (0, 0, 1),
        // the point (1, 1, 3) is 3 away and projects to (1, 1, 0).
        return p.subtract(normal.multiply(signedDistance(p)));
    }
}

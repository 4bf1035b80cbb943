/*
 * Does the arithmetic for all the geometry here, with Point3d holding results and Vector2d lifting
 * to it for shared tests. There are two tolerances: TOLERANCE, an absolute distance used by
 * equalsWithTolerance, and PARALLEL_TOLERANCE, used by the direction tests.
 */
package com.gsl.gwt.shared.geom;

import com.gsl.gwt.shared.XYZ;

/**
 * An immutable 3D vector or point. Every operation returns a new vector; equality is exact on the
 * coordinates, while equalsWithTolerance compares within TOLERANCE.
 */
public class Vector3d implements XYZ {
    /**
     * An absolute length in whatever units the coordinates use; Vector2d.equalsWithTolerance uses
     * it too.
     */
    public static final double TOLERANCE = 0.001;
    /**
     * Compared against the distance between two unit vectors, which for small angles is close to
     * the angle in radians, so directions within about 0.0001 radians count as parallel.
     */
    private static final double PARALLEL_TOLERANCE = 0.0001;

    private final double x;
    private final double y;
    private final double z;

    public Vector3d() {
        this(0, 0, 0);
    }

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * The fourth (homogeneous) component is accepted but not kept: every vector is a point.
     */
    public Vector3d(double x, double y, double z, double w) {
        this(x, y, z);
    }

    public Vector3d(double[] xyzw) {
        // Reads only the first three entries.
        this(xyzw[0], xyzw[1], xyzw[2]);
    }

    public Vector3d(XYZ p) {
        this(p.getX(), p.getY(), p.getZ());
    }

    public Vector3d(Vector2d v) {
        this(v.getX(), v.getY(), 0);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vector3d add(Vector3d v) {
        return new Vector3d(x + v.x, y + v.y, z + v.z);
    }

    public Vector3d subtract(Vector3d v) {
        return new Vector3d(x - v.x, y - v.y, z - v.z);
    }

    public Vector3d multiply(double s) {
        return new Vector3d(x * s, y * s, z * s);
    }

    public Vector3d reverse() {
        return new Vector3d(-x, -y, -z);
    }

    public double dot(Vector3d v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3d cross(Vector3d v) {
        // Right-handed: (1, 0, 0) cross (0, 1, 0) is (0, 0, 1).
        return new Vector3d(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    public double lengthSquared() {
        return dot(this);
    }

    /**
     * The zero vector normalizes to itself.
     */
    public Vector3d normalize() {
        double length = length();
        return length == 0 ? this : multiply(1 / length);
    }

    /**
     * The projection of this vector onto v.
     */
    public Vector3d project(Vector3d v) {
        double vv = v.dot(v);
        // Example: (3, 4, 0) projected onto (2, 0, 0) is (3, 0, 0); projecting onto the zero
        // vector gives the zero vector.
        return vv == 0 ? new Vector3d() : v.multiply(dot(v) / vv);
    }

    /**
     * Same direction only; a zero vector is parallel to nothing.
     */
    public boolean isParallelTo(Vector3d v) {
        Vector3d a = normalize();
        Vector3d b = v.normalize();
        return a.lengthSquared() > 0 && b.lengthSquared() > 0 && a.subtract(b).length() < PARALLEL_TOLERANCE;
    }

    public boolean isParallelOrReversedTo(Vector3d v) {
        // Reversing the argument lets a direction match its opposite, so (1, 0, 0) matches (-1, 0,
        // 0).
        return isParallelTo(v) || isParallelTo(v.reverse());
    }

    /**
     * The unsigned angle between the two vectors, in radians from 0 to pi.
     */
    public double getAngle(Vector3d v) {
        // Example: (1, 0, 0) and (0, 1, 0) give atan2(1, 0), which is pi/2.
        return Math.atan2(cross(v).length(), dot(v));
    }

    public boolean equalsWithTolerance(Vector3d v) {
        return equalsWithTolerance(v, TOLERANCE);
    }

    public boolean equalsWithTolerance(Vector3d v, double tolerance) {
        return subtract(v).length() <= tolerance;
    }

    public Point3d toPoint() {
        return new Point3d(this);
    }

    @Override
    public boolean equals(Object o) {
        // Adding 0.0 makes -0.0 and 0.0 equal, Double.compare makes NaN equal to itself, and
        // hashCode applies the same normalization so it stays consistent with equals.
        return o instanceof Vector3d v && Double.compare(x + 0.0, v.x + 0.0) == 0
                && Double.compare(y + 0.0, v.y + 0.0) == 0 && Double.compare(z + 0.0, v.z + 0.0) == 0;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(x + 0.0, y + 0.0, z + 0.0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

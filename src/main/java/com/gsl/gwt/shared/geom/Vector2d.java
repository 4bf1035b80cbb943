/*
 * Follows the 2D parts of Vector3d with the same zero-length rules. Its tolerance and parallel
 * tests reuse Vector3d by lifting to z = 0.
 */
package com.gsl.gwt.shared.geom;

import java.util.Objects;

/**
 * An immutable 2D vector or point with exact value equality.
 */
public class Vector2d {
    private final double x;
    private final double y;

    public Vector2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vector2d(Vector3d v) {
        this(v.getX(), v.getY());
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public Vector2d add(Vector2d v) {
        return new Vector2d(x + v.x, y + v.y);
    }

    public Vector2d subtract(Vector2d v) {
        return new Vector2d(x - v.x, y - v.y);
    }

    public Vector2d multiply(double s) {
        return new Vector2d(x * s, y * s);
    }

    public double dot(Vector2d v) {
        return x * v.x + y * v.y;
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    public Vector2d normalize() {
        double length = length();
        return length == 0 ? this : multiply(1 / length);
    }

    public Vector2d project(Vector2d v) {
        double vv = v.dot(v);
        return vv == 0 ? new Vector2d(0, 0) : v.multiply(dot(v) / vv);
    }

    public boolean isParallelTo(Vector2d v) {
        // Lifts both vectors to z = 0, so the same 0.0001 limit on the gap between unit vectors
        // applies, and opposite directions do not count as parallel.
        return new Vector3d(this).isParallelTo(new Vector3d(v));
    }

    public boolean equalsWithTolerance(Vector2d v) {
        return subtract(v).length() <= Vector3d.TOLERANCE;
    }

    @Override
    public boolean equals(Object o) {
        // Adding 0.0 turns -0.0 into 0.0, so the two zeros compare equal, and Double.compare makes
        // NaN equal to NaN. hashCode adds 0.0 the same way, so it stays consistent with equals.
        return o instanceof Vector2d v && Double.compare(x + 0.0, v.x + 0.0) == 0 && Double.compare(y + 0.0, v.y + 0.0) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(x + 0.0, y + 0.0);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}

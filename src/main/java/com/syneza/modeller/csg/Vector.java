/*
 * Supplies the few operations the CSG code needs: dot products for plane distances, lerp for edge
 * crossings, negation for flipping, and unit for normals.
 */
package com.syneza.modeller.csg;

// Represents a 3D vector. Vectors are immutable: every operation returns a new vector.
class Vector {
    private final double x;
    private final double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Vector clone() {
        // A new object with the same components; since vectors never change, this only gives a
        // separate reference.
        return new Vector(x, y, z);
    }

    public Vector negated() {
        return new Vector(-x, -y, -z);
    }

    public double dot(Vector a) {
        return x * a.x + y * a.y + z * a.z;
    }

    /**
     * Linear interpolation: t = 0 gives this vector, t = 1 gives a.
     */
    public Vector lerp(Vector a, double t) {
        // Example: from (0,0,0) to (2,4,0) with t = 0.5 gives (1,2,0); a t outside 0 to 1
        // extrapolates.
        return new Vector(x + (a.x - x) * t, y + (a.y - y) * t, z + (a.z - z) * t);
    }

    public double length() {
        return Math.sqrt(dot(this));
    }

    /**
     * Divides by the length without a guard, so a zero vector becomes NaN. Polygon relies on that
     * to reject degenerate faces.
     */
    public Vector unit() {
        final double length = length();
        return new Vector(x / length, y / length, z / length);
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
}

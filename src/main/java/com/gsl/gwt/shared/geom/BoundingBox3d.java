/*
 * Stores the six bounds as given, without reordering, so a box with any min above its max is
 * empty. expand is the only method that changes a box. intersects adds a z test to intersects2d,
 * and each axis is compared as a closed interval.
 */
package com.gsl.gwt.shared.geom;

/**
 * An axis-aligned box. Boxes touching at a face, edge or corner intersect; an inverted (empty)
 * box intersects nothing.
 */
public class BoundingBox3d {
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    public BoundingBox3d(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /**
     * Grows the box in place by d on every side.
     */
    public void expand(double d) {
        // A negative d shrinks the box and can invert it, after which it intersects nothing.
        minX -= d;
        minY -= d;
        minZ -= d;
        maxX += d;
        maxY += d;
        maxZ += d;
    }

    public boolean intersects(BoundingBox3d b) {
        // Example: the unit box at the origin and the box from (1,1,1) to (2,2,2) share only a
        // corner and still intersect.
        return intersects2d(b) && minZ <= b.maxZ && b.minZ <= maxZ && minZ <= maxZ && b.minZ <= b.maxZ;
    }

    public boolean intersects2d(BoundingBox3d b) {
        // Ignores z, so two boxes stacked at different heights still intersect in plan.
        return minX <= b.maxX && b.minX <= maxX && minY <= b.maxY && b.minY <= maxY
                && minX <= maxX && minY <= maxY && b.minX <= b.maxX && b.minY <= b.maxY;
    }

    public Vector3d getMinPoint() {
        return new Vector3d(minX, minY, minZ);
    }

    public Vector3d getMaxPoint() {
        return new Vector3d(maxX, maxY, maxZ);
    }

    public double getMinX() {
        return minX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMinZ() {
        return minZ;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMaxY() {
        return maxY;
    }

    public double getMaxZ() {
        return maxZ;
    }
}

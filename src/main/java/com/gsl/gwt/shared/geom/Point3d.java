/*
 * Stores the three coordinates of any XYZ, such as a Vector3d passed through toPoint.
 */
package com.gsl.gwt.shared.geom;

import com.gsl.gwt.shared.XYZ;

/**
 * An immutable point, converted to and from Vector3d explicitly.
 */
public class Point3d implements XYZ {
    private final double x;
    private final double y;
    private final double z;

    public Point3d(XYZ p) {
        this.x = p.getX();
        this.y = p.getY();
        this.z = p.getZ();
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

    /**
     * Point3d has no arithmetic and does not override equals, so comparisons and geometry go
     * through this Vector3d.
     */
    public Vector3d toVector() {
        return new Vector3d(x, y, z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

/*
 * Only stores four numbers; it has no arithmetic and no equals of its own.
 */
package com.gsl.gwt.shared.geom;

/**
 * An immutable four component vector; the program uses it as an RGBA colour, so w defaults to 1.
 */
public class Vector4d {
    private final double x;
    private final double y;
    private final double z;
    private final double w;

    public Vector4d(double x, double y, double z) {
        // The three-argument form sets w to 1, which is fully opaque when w is read as alpha.
        this(x, y, z, 1);
    }

    public Vector4d(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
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

    public double getW() {
        return w;
    }
}

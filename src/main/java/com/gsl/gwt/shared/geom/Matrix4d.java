/*
 * Builds transforms with static factories and combines them with multiply, then applies them
 * through inverse and transform3d. Every factory and operation fills a new array, and the
 * constructor is private, so an array is never shared or changed after creation.
 */
package com.gsl.gwt.shared.geom;

/**
 * An immutable 4x4 affine matrix in row-vector form: a point maps as [x y z 1] * M, so
 * a.multiply(b) applies a first and then b, and the translation sits in row 3. Angles are in
 * radians and rotations are right-handed.
 */
public class Matrix4d {
    private final double[][] m;

    private Matrix4d(double[][] m) {
        this.m = m;
    }

    public static Matrix4d identity() {
        return scale(1, 1, 1);
    }

    public static Matrix4d translation(Vector3d t) {
        return translation(t.getX(), t.getY(), t.getZ());
    }

    public static Matrix4d translation(double x, double y, double z) {
        // Row 3 holds the offset, so getEntry(3, 0) returns x.
        return new Matrix4d(new double[][] {{1, 0, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 0}, {x, y, z, 1}});
    }

    public static Matrix4d scale(double s) {
        return scale(s, s, s);
    }

    public static Matrix4d scale(double sx, double sy, double sz) {
        return new Matrix4d(new double[][] {{sx, 0, 0, 0}, {0, sy, 0, 0}, {0, 0, sz, 0}, {0, 0, 0, 1}});
    }

    public static Matrix4d rotationX(double angle) {
        return rotation(angle, new Vector3d(1, 0, 0));
    }

    public static Matrix4d rotationY(double angle) {
        return rotation(angle, new Vector3d(0, 1, 0));
    }

    public static Matrix4d rotationZ(double angle) {
        return rotation(angle, new Vector3d(0, 0, 1));
    }

    public static Matrix4d rotation(double angle, Vector3d axis) {
        return rotation(Math.cos(angle), Math.sin(angle), axis);
    }

    /**
     * Rotation about a unit axis through the origin, given the cosine and sine of the angle.
     */
    public static Matrix4d rotation(double cos, double sin, Vector3d axis) {
        double[] k = {axis.getX(), axis.getY(), axis.getZ()};
        double[][] r = new double[4][4];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // The symmetric part of Rodrigues' formula: cos on the diagonal plus (1 - cos)
                // times the outer product of the axis with itself.
                r[i][j] = (i == j ? cos : 0) + (1 - cos) * k[i] * k[j];
            }
        }
        // Row i is the image of axis i: the sine terms of the transposed column-form rotation.
        r[0][1] += sin * k[2];
        r[0][2] -= sin * k[1];
        r[1][0] -= sin * k[2];
        r[1][2] += sin * k[0];
        r[2][0] += sin * k[1];
        r[2][1] -= sin * k[0];
        // Keeps the matrix affine, so that translations multiplied after it still take effect.
        r[3][3] = 1;
        // Example: rotationZ(pi/2) has rows (0, 1, 0) and (-1, 0, 0) in the upper left, so (1, 0,
        // 0) maps to (0, 1, 0).
        return new Matrix4d(r);
    }

    public Matrix4d multiply(Matrix4d b) {
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) {
                    // Example: translation(1, 0, 0).multiply(scale(2)) sends the origin first to
                    // (1, 0, 0) and then to (2, 0, 0).
                    r[i][j] += m[i][k] * b.m[k][j];
                }
            }
        }
        return new Matrix4d(r);
    }

    /**
     * Gauss-Jordan elimination with partial pivoting.
     */
    public Matrix4d inverse() {
        // The 4x8 array holds this matrix on the left and the identity on the right. The row
        // operations that turn the left half into the identity turn the right half into the
        // inverse.
        double[][] a = new double[4][8];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(m[i], 0, a[i], 0, 4);
            a[i][4 + i] = 1;
        }
        for (int c = 0; c < 4; c++) {
            // Chooses the row at or below c with the largest absolute value in column c.
            int pivot = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r][c]) > Math.abs(a[pivot][c])) {
                    pivot = r;
                }
            }
            double[] t = a[c];
            a[c] = a[pivot];
            a[pivot] = t;
            double p = a[c][c];
            for (int j = 0; j < 8; j++) {
                a[c][j] /= p;
            }
            // Clears column c from every other row, above as well as below, so no back
            // substitution is needed.
            for (int r = 0; r < 4; r++) {
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int j = 0; j < 8; j++) {
                        a[r][j] -= f * a[c][j];
                    }
                }
            }
        }
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; i++) {
            System.arraycopy(a[i], 4, r[i], 0, 4);
        }
        // Example: the inverse of translation(1, 2, 3) is translation(-1, -2, -3), up to rounding.
        return new Matrix4d(r);
    }

    /**
     * Transforms p as a point, so the translation applies.
     */
    public Vector3d transform3d(Vector3d p) {
        double[] v = {p.getX(), p.getY(), p.getZ(), 1};
        double[] r = new double[3];
        for (int j = 0; j < 3; j++) {
            for (int i = 0; i < 4; i++) {
                // Uses only the first three columns and never divides by w, which gives the exact
                // result for the affine matrices the factories build.
                r[j] += v[i] * m[i][j];
            }
        }
        return new Vector3d(r[0], r[1], r[2]);
    }

    public double getEntry(int row, int column) {
        return m[row][column];
    }
}

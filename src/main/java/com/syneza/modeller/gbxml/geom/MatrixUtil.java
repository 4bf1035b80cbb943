/*
 * Applies 4x4 matrices to points and polygons, and builds the transform that turns a plane so its
 * normal lies along +z, optionally shifted to z = 0.
 */
package com.syneza.modeller.gbxml.geom;

import com.gsl.gwt.shared.XYZ;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.List;

public class MatrixUtil {
    public static List<List<Vector3d>> transformPolygons(
            List<? extends List<? extends XYZ>> polygons, Matrix4d m) {
        return ListFunctions.map(polygons, (polygon) -> transformPoints(polygon, m));
    }

    public static List<Vector3d> transformPoints(List<? extends XYZ> polygon, Matrix4d m) {
        return ListFunctions.map(polygon, (point) -> transformPoint(point, m));
    }

    public static Vector3d transformPoint(XYZ point, Matrix4d m) {
        Vector3d v = new Vector3d(point.getX(), point.getY(), point.getZ());
        Vector3d t = m.transform3d(v);
        return new Vector3d(t.getX(), t.getY(), t.getZ(), 1D);
    }

    /**
     * The cosine and sine values are right only for a unit normal. A cross product shorter than
     * 0.1 means the normal is within about 5.7 degrees of +z or -z, and such normals, including
     * downward ones, get the identity.
     */
    public static Matrix4d getHorizontalTransformation(Vector3d normal) {
        Vector3d axis = new Vector3d(0, 0, 1);
        double cosAngle = normal.dot(axis);  // Cosine of the rotation angle
        double sinAngle = normal.cross(axis).length();

        Vector3d c = normal.cross(axis);

        if (c.length() < .1) {
            return Matrix4d.identity();
        } else {
            return Matrix4d.rotation(cosAngle, sinAngle, c.normalize());
        }
    }

    /**
     * Shifts along z by the rotated point's height, so that point ends at z = 0.
     */
    public static Matrix4d getHorizontalTransformation(Vector3d normal, Vector3d point) {
        Matrix4d matrix = getHorizontalTransformation(normal);
        double zOffset = matrix.transform3d(point).getZ();
        return matrix.multiply(Matrix4d.translation(new Vector3d(0, 0, -zOffset)));
    }
}

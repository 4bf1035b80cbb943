/*
 * Fits geometry into a small box around the origin. addPolygon widens one running bounding box
 * over all polygons added so far and recomputes a shared offset and scale, which toBounds then
 * applies. Before any polygon is added the scale is 0, so every point maps to the origin.
 */
package com.syneza.modeller.canvas3d;

import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.List;

public class AutoBounds {
    private double minX = Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE;
    private double minZ = Double.MAX_VALUE;
    private double maxX = -Double.MAX_VALUE;
    private double maxY = -Double.MAX_VALUE;
    private double maxZ = -Double.MAX_VALUE;
    private double offsetX;
    private double offsetY;
    private double offsetZ;
    private double scale;

    public void addPolygon(List<Vector3d> polygon) {
        for (Vector3d point : polygon) {
            minX = Math.min(minX, point.getX());
            minY = Math.min(minY, point.getY());
            minZ = Math.min(minZ, point.getZ());
            maxX = Math.max(maxX, point.getX());
            maxY = Math.max(maxY, point.getY());
            maxZ = Math.max(maxZ, point.getZ());
        }
        updateBounds();
    }

    private void updateBounds() {
        // The offset moves the box centre to the origin, and the smallest per-axis scale stretches
        // the largest extent to sqrt(2). For x in [2, 6] the offset is -4 and the scale is
        // sqrt(2)/4, so 6 maps to about 0.71. A flat axis gives an infinite scale, which Math.min
        // passes over.
        offsetX = -(maxX - minX) / 2.0 - minX;
        offsetY = -(maxY - minY) / 2.0 - minY;
        offsetZ = -(maxZ - minZ) / 2.0 - minZ;
        double scaleX = Math.sqrt(2) / (maxX - minX);
        double scaleY = Math.sqrt(2) / (maxY - minY);
        double scaleZ = Math.sqrt(2) / (maxZ - minZ);
        scale = Math.min(scaleX, Math.min(scaleY, scaleZ));
    }

    public List<Vector3d> toBounds(List<Vector3d> polygon) {
        return ListFunctions.map(polygon, point -> new Vector3d(
                (point.getX() + offsetX) * scale,
                (point.getY() + offsetY) * scale,
                (point.getZ() + offsetZ) * scale));
    }
}

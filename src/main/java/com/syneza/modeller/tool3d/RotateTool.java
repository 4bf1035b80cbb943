/*
 * Drives an interactive rotation of the selected items that carry a rotation. The first left click
 * fixes the pivot start and the axis (the picked face's normal, else vertical) and records each
 * item's location and X/Y/Z angles. Mouse moves then track mid, the reference direction. A second
 * click fixes end, after which moves update end and re-rotate every recorded item from its
 * recorded pose by the angle from mid to end. A third click or a typed angle keeps the result and
 * resets, while cancel puts back any items still recorded.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.canvas3d.PickedItem;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.syneza.modeller.model.building.HasRotation;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public class RotateTool implements Tool3d {

    private final MainController mainController;
    private final JoglCanvas mainCanvas;
    private final Model model;
    private final PointSelector pointSelector;
    private final ScalarPopup anglePopup;

    /**
     * Pivot, axis, reference and target points of the current gesture; start and rotationAxis are
     * set together on the first click and cancel nulls all four.
     */
    private Vector3d start;
    private Vector3d rotationAxis;
    private Vector3d mid;
    private Vector3d end;
    /**
     * Screen position of the last snapped point, or null when nothing was picked; display2d draws
     * a marker there.
     */
    private Vector3d screenPoint;

    private record LocationAndRotation(Vector3d location, Vector3d rotation) {
    }

    private record PickedPointAndNormal(Point3d point, Vector3d normal) {
    }

    /**
     * Each item being rotated, mapped to its pose at the first click; rotations are always
     * computed from these, so repeated moves never accumulate.
     */
    private Map<HasRotation, LocationAndRotation> buildingItemRotations = new HashMap<>();

    public RotateTool(MainController mainController) {
        this.mainController = mainController;
        mainCanvas = mainController.getMainCanvas();
        model = mainController.getModel();
        pointSelector = new PointSelector(mainCanvas, model);
        anglePopup = new ScalarPopup(mainCanvas);
        // Clearing the map before cancel keeps the typed rotation, because cancel's reset only
        // reaches items still in the map.
        anglePopup.addTextEnteredCallback((angle, endPoint) -> {
            rotate(angle);
            buildingItemRotations.clear();
            cancel();
        });
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        PickedPointAndNormal pickedPointAndNormal = getPoint(event);
        if (pickedPointAndNormal == null) return;
        Point3d point = pickedPointAndNormal.point;
        if (point == null) return;
        if (start != null) {
            // Before the second click only the reference direction follows the mouse; afterwards
            // end follows it and the items rotate live.
            if (end == null) {
                mid = getPointOnRotationPlane(point.toVector());
            } else {
                end = getPointOnRotationPlane(point.toVector());
                end = anglePopup.mouseMoved(end);
                updateItemRotations(start, mid, end);
                mainController.regenerateGeometry();
            }
        }
        mainCanvas.redraw();
    }

    private Vector3d getPointOnRotationPlane(Vector3d vector) {
        // Removing the offset's component along the axis drops the point into the plane through
        // start at right angles to the axis: start (0,0,0), axis z, point (2,3,5) gives (2,3,0).
        return vector.subtract(vector.subtract(start).project(rotationAxis));
    }

    private void updateItemRotations(Vector3d start, Vector3d mid, Vector3d end) {

        // Calculate the angle between the midLine and endLine, projected onto the plane defined by the rotationAxis

        if (start == null || mid == null || end == null || rotationAxis == null) {
            return;
        }

        // Only directions from start matter, so both offsets are normalized and their dot product
        // is the cosine of the angle.
        Vector3d v1 = end.subtract(start).normalize();
        Vector3d v2 = mid.subtract(start).normalize();
        // acos only gives 0..π; the dot product is clamped to [-1, 1], since rounding can take it
        // just past either end. The cross-product sign picks the other side, so the result covers
        // 0..2π. With axis z and mid along +x, end along +y gives 90° and end along -y gives 270°.
        double angle = Math.acos(Math.min(1, Math.max(-1, v1.dot(v2))));
        if (v1.cross(v2).normalize().dot(rotationAxis) > 0) {
            angle = 2 * Math.PI - angle;
        }

        rotate(Math.toDegrees(angle));
    }

    private void rotate(double degrees) {
        mainController.setStatusLabel("Rotate: " + Math.round(degrees) + "°");
        // The result depends only on start, rotationAxis and the recorded poses, never on the mid
        // and end arguments of the caller.
        Matrix4d rotation = Matrix4d.rotation(Math.toRadians(degrees), rotationAxis);
        buildingItemRotations.forEach((item, initialRotation) -> {
            Vector3d location = initialRotation.location();
            // Translating by -start and +start around the rotation makes start the pivot instead
            // of the origin.
            Vector3d newLocation = Matrix4d.translation(start.reverse())
                    .multiply(rotation)
                    .multiply(Matrix4d.translation(start))
                    .transform3d(location);
            item.setLocation(newLocation);
            rotateItem(item, initialRotation.rotation(), rotation);
        });
    }

    /**
     * Builds the item's orientation from its X, Y and Z angles, applies the extra rotation, then
     * reads roll, pitch and yaw back out of the combined matrix with atan2.
     */
    static void rotateItem(HasRotation item, Vector3d initialRotation, Matrix4d rotation) {
        double x = Math.toRadians(initialRotation.getX());
        double y = Math.toRadians(initialRotation.getY());
        double z = Math.toRadians(initialRotation.getZ());
        Matrix4d m = Matrix4d.identity()
                .multiply(Matrix4d.rotationX(x))
                .multiply(Matrix4d.rotationY(y))
                .multiply(Matrix4d.rotationZ(z))
                .multiply(rotation);
        double m11 = m.getEntry(0, 0);
        double m21 = m.getEntry(0, 1);
        double m32 = m.getEntry(1, 2);
        double m33 = m.getEntry(2, 2);
        double m31 = m.getEntry(0, 2);
        double roll = Math.atan2(m32, m33);
        double yaw = Math.atan2(m21, m11);
        double pitch = Math.atan2(-m31, Math.sqrt(m11 * m11 + m21 * m21));
        // Adding 360 before the remainder maps atan2's (-180, 180] into [0, 360): -90 becomes 270
        // and 180 stays 180.
        item.setRotationX((Math.toDegrees(roll) + 360) % 360);
        item.setRotationY((Math.toDegrees(pitch) + 360) % 360);
        item.setRotationZ((Math.toDegrees(yaw) + 360) % 360);
    }

    @Override
    public void cancel() {
        // Identical mid and end give an angle of 0, so every item still in the map gets back its
        // recorded location and angles; this needs rotationAxis, so it does nothing when no
        // gesture started.
        updateItemRotations(new Vector3d(0, 0, 0), new Vector3d(1, 0, 0), new Vector3d(1, 0, 0));
        mainController.refreshModel();
        mainController.setStatusLabel("");
        pointSelector.clear();
        start = null;
        mid = null;
        end = null;
        rotationAxis = null;
        buildingItemRotations.clear();
        anglePopup.clear();
    }

    @Override
    public void keyPressed(KeyEvent e) {
        anglePopup.keyPressed(e);
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Only the left button advances the gesture.
        if (event.button != 1) return;
        PickedPointAndNormal pickedPointAndNormal = getPoint(event);
        if (pickedPointAndNormal == null) return;
        Point3d point = pickedPointAndNormal.point;
        if (point == null) return;
        if (start == null) {
            start = point.toVector();
            // Items are recorded only on the first click, so later selection changes do not join
            // the current rotation.
            rotationAxis = pickedPointAndNormal.normal;
            buildingItemRotations.clear();
            mainController.getModelSelectedItems().forEach(item -> {
                if (item instanceof HasRotation hasRotation) {
                    buildingItemRotations.put(hasRotation, getRotation(hasRotation));
                }
            });
        } else if (end == null) {
            end = point.toVector();
        } else {
            buildingItemRotations.clear();
            cancel();
        }
    }

    private static LocationAndRotation getRotation(HasRotation hasRotation) {
        return new LocationAndRotation(hasRotation.getLocation(), new Vector3d(hasRotation.getRotationX(), hasRotation.getRotationY(), hasRotation.getRotationZ()));
    }

    private PickedPointAndNormal getPoint(MouseEvent event) {
        // Skipping the items being rotated keeps the pick from landing on geometry that moves
        // under the cursor.
        pointSelector.setBuildingItemsToSkip(buildingItemRotations.keySet());
        Iterator<PickedItem> iterator = mainCanvas.getPickedPoints(event.x, event.y, start).iterator();
        if (iterator.hasNext()) {

            PickedItem pickedItem = iterator.next();

            Vector3d pickedPoint = pickedItem.point();

            // A snap distance limit applies only when an item was hit; null leaves it unlimited.
            Double maxDistance = pickedItem.item() == null ? null : pickedItem.distance();
            Point3d point = pointSelector.getSnappedPoint(pickedPoint.toPoint(), start, maxDistance, null);

            screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));

            // The rotation axis is the normal of the picked face, or vertical otherwise
            Vector3d normal;
            if (pickedItem.item() instanceof Face face) {
                normal = GeomUtil.getNormal(face.getPoints());
            } else {
                normal = new Vector3d(0, 0, 1);
            }

            return new PickedPointAndNormal(point, normal);
        }
        screenPoint = null;
        return null;
    }

    private boolean isInActiveItem(Selectable item) {
        if (item instanceof Face face) {
            for (Object data : face.getData()) {
                if (buildingItemRotations.containsKey(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void display3d(GL3 gl, GlRenderer glRenderer) {
        pointSelector.display3d(gl, glRenderer);
        if (start != null && mid != null) {

            // Two axes at right angles to rotationAxis span the plane of the guide circle drawn
            // around start.
            Vector3d u = rotationAxis.cross(new Vector3d(1, 0, 0)).normalize();
            Vector3d v = rotationAxis.cross(u);

            // Guards an axis lying along x, where the cross product collapses; y is used instead.
            if (u.length() < 0.5) {
                u = rotationAxis.cross(new Vector3d(0, 1, 0)).normalize();
                v = rotationAxis.cross(u);
            }

            List<Vector3d> points = new ArrayList<>();
            // The extra 0.1 lets the last sample reach or pass 2π so the strip closes into a
            // circle.
            for (double angle = 0; angle <= 2 * Math.PI + 0.1; angle += 0.1) {
                points.add(start.add(u.multiply(Math.cos(angle)).add(v.multiply(Math.sin(angle)))));
            }
            glRenderer.drawLineStrip(gl, points, new Vector4d(0, 0, 0, 1));
            // draw line from start to mid on the circle
            Vector3d midOnCircle = mid.subtract(start).normalize().add(start);
            glRenderer.drawLine(gl, start, midOnCircle, new Vector4d(0, 0, 0, 1));

            if (end != null) {
                // draw line from start to end on the circle
                Vector3d endOnCircle = end.subtract(start).normalize().add(start);
                glRenderer.drawLine(gl, start, endOnCircle, new Vector4d(0, 0, 0, 1));
            }
        }
    }

    @Override
    public void display2d(GL3 gl, GlRenderer glRenderer) {
        if (screenPoint != null) {
            // A 6-pixel square centred on the snapped point.
            glRenderer.drawQuads(gl, List.of(
                    new Vector3d(screenPoint.getX() - 3, screenPoint.getY() - 3, 0),
                    new Vector3d(screenPoint.getX() - 3, screenPoint.getY() + 3, 0),
                    new Vector3d(screenPoint.getX() + 3, screenPoint.getY() + 3, 0),
                    new Vector3d(screenPoint.getX() + 3, screenPoint.getY() - 3, 0)
            ), new Vector4d(0, 0, 0, 1));
        }
        pointSelector.display2d(gl, glRenderer);
    }

    @Override
    public void display2d(GC gc) {
        anglePopup.display2d(gc);
    }
}

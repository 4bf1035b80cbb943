/*
 * Drags a single vertex position of the building geometry with two left clicks. The first click
 * fixes the vertex position. While the mouse moves, the model's faces are rewritten so that every
 * triangle corner matching that position sits at the picked point, giving a live preview. The
 * second click applies the move to each building item through that item's own moveVertex, then
 * resets the tool through cancel.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.canvas3d.PickedItem;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.building.BuildingItem;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.MouseEvent;

public class MoveVertexTool implements Tool3d {

    private final MainController mainController;
    private final JoglCanvas mainCanvas;
    private final Model model;
    private final PointSelector pointSelector;

    /**
     * Vertex position being dragged; null until the first click.
     */
    private Vector3d start;
    private Vector3d screenPoint;

    public MoveVertexTool(MainController mainController) {
        this.mainController = mainController;
        this.mainCanvas = mainController.getMainCanvas();
        this.model = mainController.getModel();
        pointSelector = new PointSelector(mainCanvas, this.model);
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        Point3d point = getPoint(event);
        if (point != null) {
            if (start != null) {
                Vector3d end = point.toVector();
                // Regeneration runs before the edit, so the preview is applied to the faces the
                // model holds after regeneration.
                mainController.regenerateGeometry();
                updateFaceVertices(start, end);
            }
            mainCanvas.redraw();
        }
    }

    /**
     * A face with no corner within tolerance of start is kept as the same object; a face with such
     * a corner is replaced by one copy per triangle, with each matching corner set to end.
     */
    private void updateFaceVertices(Vector3d start, Vector3d end) {
        List<Face> newFaces = new ArrayList<>();
        for (Face face : model.getFaces()) {
            List<Face> newTriangles = new ArrayList<>();
            boolean movedPoint = false;
            for (List<Vector3d> triangle : face.getTriangles()) {
                List<Vector3d> newTriangle = new ArrayList<>();
                for (Vector3d point : triangle) {
                    // Example: triangle (0,0,0),(1,0,0),(0,1,0) with start (1,0,0) and end (2,0,0)
                    // becomes (0,0,0),(2,0,0),(0,1,0).
                    Vector3d newPoint = point.equalsWithTolerance(start) ? end : point;
                    // Identity comparison: true when the corner was replaced by end just above.
                    if (newPoint == end) {
                        movedPoint = true;
                    }
                    newTriangle.add(newPoint);
                }
                // Each copy holds a single triangle, so a touched face made of two triangles
                // becomes two faces.
                Face newFace = new Face(face);
                newFace.setPoints(newTriangle);
                newTriangles.add(newFace);
            }
            if (movedPoint) {
                newFaces.addAll(newTriangles);
            } else {
                newFaces.add(face);
            }
        }
        model.setFaces(newFaces);
    }

    /**
     * Resets the status text, the snapping state and start, so the next click begins a new drag.
     */
    @Override
    public void cancel() {
        mainController.refreshModel();
        mainController.setStatusLabel("");
        pointSelector.clear();
        this.start = null;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        if (event.button == 1) {
            Point3d point = getPoint(event);
            if (point != null) {
                if (start == null) {
                    start = point.toVector();
                } else {
                    // The commit goes to the building items rather than to the preview faces;
                    // cancel then refreshes the model.
                    moveVertex(start, point.toVector());
                    cancel();
                }
            }
        }
    }

    private void moveVertex(Vector3d start, Vector3d end) {
        // Every building item receives the same start and end; matching the vertex is left to each
        // item.
        for (BuildingItem buildingItem : mainController.getBuilding().getBuildingItems()) {
            buildingItem.moveVertex(start, end);
        }
    }

    private Point3d getPoint(MouseEvent event) {
        // No picked item is skipped here: the first pick is snapped, with start as the reference
        // point, and returned.
        for (PickedItem pickedItem : this.mainCanvas.getPickedPoints(event.x, event.y, start)) {
            Vector3d pickedPoint = pickedItem.point();
            Double maxDistance = pickedItem.item() == null ? null : pickedItem.distance();
            Point3d point = this.pointSelector.getSnappedPoint(pickedPoint.toPoint(), start, maxDistance, null);
            this.screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));
            return point;
        }

        screenPoint = null;
        return null;
    }

    @Override
    public void display3d(GL3 gl, GlRenderer glRenderer) {
        pointSelector.display3d(gl, glRenderer);
    }

    @Override
    public void display2d(GL3 gl, GlRenderer glRenderer) {
        // The same opaque black 6-unit square as MoveTool, drawn at the last picked point.
        if (this.screenPoint != null) {
            glRenderer.drawQuads(gl, List.of(
                    new Vector3d(screenPoint.getX()-3.0, screenPoint.getY() - 3.0, 0.0),
                    new Vector3d(screenPoint.getX()-3.0, screenPoint.getY() + 3.0, 0.0),
                    new Vector3d(screenPoint.getX()+3.0, screenPoint.getY() + 3.0, 0.0),
                    new Vector3d(screenPoint.getX()+3.0, screenPoint.getY() - 3.0, 0.0)
                    ), new Vector4d(0.0, 0.0, 0.0, 1.0));
        }
        pointSelector.display2d(gl, glRenderer);
    }
}

/*
 * Moves the selected located items by a two-click drag in the 3D view. The first left click fixes
 * a start point and records each selected item's location. Each mouse move then places every item
 * at its recorded location plus the offset to the picked point, snapped to the grid. A second
 * click or a typed length ends the move. The map of recorded locations is shared state: while it
 * holds entries, cancel puts the items back, so the committing paths empty it before they call
 * cancel.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.canvas3d.PickedItem;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.HasLocation;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.jogamp.opengl.GL3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public class MoveTool implements Tool3d {

    private final MainController mainController;
    private final JoglCanvas mainCanvas;
    private final Model model;
    private final PointSelector pointSelector;
    private final ScalarPopup lengthPopup;

    /**
     * Anchor of the move, and the reference point for picking and snapping; null while no move is
     * in progress.
     */
    private Vector3d start;
    /**
     * Screen-space position of the last picked point, drawn as a marker; null when nothing was
     * picked.
     */
    private Vector3d screenPoint;
    /**
     * Original location of each item being moved; offsets are always applied to these, so repeated
     * mouse moves never accumulate.
     */
    private Map<HasLocation, Vector3d> buildingItemPositions = new HashMap<>();

    public MoveTool(MainController mainController) {
        this.mainController = mainController;
        mainCanvas = mainController.getMainCanvas();
        model = mainController.getModel();
        pointSelector = new PointSelector(mainCanvas, model);
        lengthPopup = new ScalarPopup(mainCanvas);
        // A typed length commits the move: the offset runs from start toward the popup's end
        // point, scaled to that length, and the map is emptied first so cancel keeps the new
        // positions instead of restoring the old ones.
        lengthPopup.addTextEnteredCallback((length, endPoint) -> {
            Vector3d v = ScalarPopup.getEndPointByLength(start, endPoint, length).subtract(start);
            updateItemPositions(v);
            buildingItemPositions.clear();
            cancel();
        });
    }

    @Override
    public void mouseMoved(MouseEvent event) {
        Point3d point = getPoint(event);
        Building building = mainController.getBuilding();
        if (point != null) {
            if (start != null) {
                Vector3d end = point.toVector();
                // The popup receives the picked point and returns the end point that is actually
                // used.
                end = lengthPopup.mouseMoved(end);
                updateItemPositions(end.subtract(start));
                // Example: start (0,0,0) and end (3,4,0) give a distance of 5, shown as 5.000
                // followed by the building's length units.
                double distance = end.subtract(start).length();
                mainController.setStatusLabel(String.format("%.3f%s", distance, building.getLengthUnits()));
                mainController.regenerateGeometry();
            }
            mainCanvas.redraw();
        }
    }

    /**
     * Each item goes to its recorded location plus v, then snapped; with v of (1,0,0), an item
     * recorded at (2,2,0) is set to the grid point that snapToGrid gives for (3,2,0).
     */
    private void updateItemPositions(Vector3d v) {
        buildingItemPositions.forEach((item, position) -> {
            item.setLocation(mainCanvas.snapToGrid(position.add(v)));
        });
    }

    @Override
    public void cancel() {
        mainController.setStatusLabel("");
        pointSelector.clear();
        lengthPopup.clear();
        this.start = null;
        // On an aborted move the map is still filled, so items go back to their exact starting
        // locations.
        buildingItemPositions.forEach(HasLocation::setLocation);
        buildingItemPositions.clear();
        mainController.refreshModel();
    }

    @Override
    public void mousePressed(MouseEvent event) {
        // Only button 1 acts, and only when a point is picked; the first hit starts a move and the
        // second commits it.
        if (event.button == 1) {
            Point3d point = getPoint(event);
            if (point != null) {
                if (start == null) {
                    start = point.toVector();
                    buildingItemPositions.clear();
                    // Only selected items that implement HasLocation are moved; any other selected
                    // item is ignored.
                    this.mainController.getModelSelectedItems().forEach(item -> {
                        if (item instanceof HasLocation) {
                            buildingItemPositions.put((HasLocation) item, ((HasLocation) item).getLocation());
                        }
                    });
                } else {
                    // Clearing before cancel keeps the items where the last mouse move put them.
                    buildingItemPositions.clear();
                    cancel();
                }
            }
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        lengthPopup.keyPressed(e);
    }

    /**
     * Starts a move of the given items without a click; start becomes the location of the last
     * item in the list, while an empty list clears the map and leaves start unchanged.
     */
    public void moveItems(List<? extends HasLocation> items) {
        buildingItemPositions.clear();
        items.forEach(item -> {
            buildingItemPositions.put(item, item.getLocation());
            start = item.getLocation();
        });
    }

    private Point3d getPoint(MouseEvent event) {
        // Items being moved are handed to the selector to skip, and faces built from them are
        // skipped below, so the picked point comes from other geometry.
        pointSelector.setBuildingItemsToSkip(buildingItemPositions.keySet());
        for (PickedItem pickedItem : mainCanvas.getPickedPoints(event.x, event.y, start)) {
            if (isInActiveItem(pickedItem.item())) {
                continue;
            }
            Vector3d pickedPoint = pickedItem.point();
            // A null limit is passed when the pick hit no item.
            Double maxDistance = pickedItem.item() == null ? null : pickedItem.distance();
            Point3d point = pointSelector.getSnappedPoint(pickedPoint.toPoint(), start, maxDistance, null);

            this.screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));
            // Only the first pick that survives the skip is used.
            return point;
        }

        screenPoint = null;
        return null;
    }

    private boolean isInActiveItem(Selectable item) {
        // A face counts as part of the move when any of its data objects is a moved item.
        if (item instanceof Face) {
            for (Object data : ((Face) item).getData()) {
                if (buildingItemPositions.containsKey(data)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void display3d(GL3 gl, GlRenderer glRenderer) {
        pointSelector.display3d(gl, glRenderer);
    }

    @Override
    public void display2d(GL3 gl, GlRenderer glRenderer) {
        if (screenPoint != null) {
            // Draws an opaque black square, 6 screen units across, centred on the picked point.
            glRenderer.drawQuads(gl, List.of(
                    new Vector3d(screenPoint.getX() - 3.0, screenPoint.getY() - 3.0, 0.0),
                    new Vector3d(screenPoint.getX() - 3.0, screenPoint.getY() + 3.0, 0.0),
                    new Vector3d(screenPoint.getX() + 3.0, screenPoint.getY() + 3.0, 0.0),
                    new Vector3d(screenPoint.getX() + 3.0, screenPoint.getY() - 3.0, 0.0)
            ), new Vector4d(0.0, 0.0, 0.0, 1.0));
        }
        pointSelector.display2d(gl, glRenderer);
    }

    @Override
    public void display2d(GC gc) {
        lengthPopup.display2d(gc);
    }
}

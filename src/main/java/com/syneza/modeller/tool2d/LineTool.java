/*
 * Draws a straight wall in two left clicks: the first click fixes a snapped start point, mouse
 * moves track a snapped end point and show coordinates, length and angle in the status label, and
 * the second click adds the wall to the current block. While drawing, typed keys go to the length
 * popup, and Enter adds a wall of exactly that length. cancel() clears both points after each
 * commit, leaving the tool waiting for a new start.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas2d.PointSelector;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Vector2d;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class LineTool implements Tool2d {

    private final PlanCanvas planCanvas;

    private final PointSelector pointSelector;

    private final ScalarPopup lengthPopup;

    private Vector2d snappedPoint;

    private Vector2d startPoint;

    private Vector2d endPoint;

    public LineTool(PlanCanvas planCanvas) {
        this.planCanvas = planCanvas;
        pointSelector = new PointSelector(planCanvas);
        lengthPopup = new ScalarPopup(planCanvas);
        // The lambda's endPoint is the popup's entry point, not the field, and only its direction
        // from startPoint is used: start (0,0), entry (3,4), length 10 gives a wall to (6,8).
        lengthPopup.addTextEnteredCallback((length, endPoint) -> {
            addLine(startPoint, ScalarPopup.getEndPointByLength(startPoint, endPoint, length));
            cancel();
        });
    }

    @Override
    public void cancel() {
        startPoint = null;
        endPoint = null;
        lengthPopup.clear();
        planCanvas.redraw();
        planCanvas.setStatusLabel("");
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.button == 1) {
            if (startPoint == null) {
                // A null reference point snaps the first click on its own; mouseMoved passes
                // startPoint once it exists.
                startPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);
            } else if (endPoint != null) {
                // Commits only after mouseMoved has set endPoint, so a second click without any
                // movement does nothing.
                addLine(startPoint, endPoint);
                cancel();
                planCanvas.fireModelChangedEvent();
            }
            planCanvas.redraw();
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {
        lengthPopup.keyPressed(e);
    }

    private void addLine(Vector2d startPoint, Vector2d endPoint) {
        Block block = planCanvas.getBlock();
        if (block != null) {
            Wall wall = new Wall(startPoint, endPoint);
            // The wall is added before intersecting so Intersector finds it among the block's
            // walls; with no block nothing is added, yet listeners are still notified.
            block.getInteriorWalls().add(wall);
            Intersector.intersectWalls(block, wall);
        }
        planCanvas.fireModelChangedEvent();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), startPoint);
        if (startPoint != null) {
            endPoint = snappedPoint;
            // Distance and angle use the point returned by the popup, while the coordinates shown
            // stay those of the snapped point.
            endPoint = lengthPopup.mouseMoved(endPoint);
            double distance = endPoint.subtract(startPoint).length();
            double angle = getAngle(startPoint, endPoint);
            planCanvas.setStatusLabel(
                String.format("(%.3f, %.3f) %.3f%s %.3f°",
                    snappedPoint.getX(),
                    snappedPoint.getY(),
                    distance,
                    planCanvas.getBuilding().getLengthUnits(),
                    angle));
        } else {
            planCanvas.setStatusLabel(
                String.format("(%.3f, %.3f)", snappedPoint.getX(), snappedPoint.getY()));
        }
        planCanvas.redraw();
    }

    // Angle in degrees, shifted by 90 and normalised to [0, 360)
    private double getAngle(Vector2d startPoint, Vector2d endPoint) {
        // Example: an end to the right of the start gives 0° from atan2, returned as 90;
        // increasing y gives 90°, returned as 180; decreasing y gives -90°, returned as 0.
        double angle = Math.toDegrees(Math.atan2(
            endPoint.getY() - startPoint.getY(),
            endPoint.getX() - startPoint.getX()));
        return (angle + 360 + 90) % 360;
    }

    @Override
    public void draw(GC gc) {
        if (startPoint != null && endPoint != null) {
            gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.drawLine(
                planCanvas.tx(startPoint.getX()),
                planCanvas.ty(startPoint.getY()),
                planCanvas.tx(endPoint.getX()),
                planCanvas.ty(endPoint.getY()));
        }
        if (snappedPoint != null) {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            // A 5×5 pixel marker spanning offsets -2 to +2 around the snapped point.
            gc.fillRectangle(
                planCanvas.tx(snappedPoint.getX()) - 2,
                planCanvas.ty(snappedPoint.getY()) - 2, 5, 5);
        }
        lengthPopup.display2d(gc);
        pointSelector.draw(gc);
    }
}

/*
 * Adds a measure line to the current block in two left clicks: a snapped start point, then a
 * second click at the end point that follows the mouse. While the mouse moves, the status label
 * shows the snapped coordinates, the length with the building's units and the angle. A number
 * typed into the length popup and confirmed with Enter fixes the length, keeping the direction
 * towards the popup's entry point. Unlike walls, measure lines are appended without intersecting
 * other geometry.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas2d.PointSelector;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.MeasureLine;
import com.gsl.gwt.shared.geom.Vector2d;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class MeasureLineTool implements Tool2d {

    private final PlanCanvas planCanvas;

    private final PointSelector pointSelector;

    private final ScalarPopup lengthPopup;

    private Vector2d snappedPoint;

    private Vector2d startPoint;

    private Vector2d endPoint;

    public MeasureLineTool(PlanCanvas planCanvas) {
        this.planCanvas = planCanvas;
        pointSelector = new PointSelector(planCanvas);
        lengthPopup = new ScalarPopup(planCanvas);
        // The endPoint parameter shadows the field and holds the popup's entry point;
        // getEndPointByLength rescales the start-to-entry direction to the typed length, then
        // cancel() readies the tool for the next line.
        lengthPopup.addTextEnteredCallback((length, endPoint) -> {
            addMeasureLine(startPoint, ScalarPopup.getEndPointByLength(startPoint, endPoint, length));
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
                // startPoint is only set here; mouseMoved uses it as the snapping reference from
                // then on.
                startPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);
            } else if (endPoint != null) {
                addMeasureLine(startPoint, endPoint);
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

    private void addMeasureLine(Vector2d startPoint, Vector2d endPoint) {
        Block block = planCanvas.getBlock();
        // Without a block the measure line is discarded, but the model-changed event still fires.
        if (block != null) {
            MeasureLine measureLine = new MeasureLine(startPoint, endPoint);
            block.getMeasureLines().add(measureLine);
        }
        planCanvas.fireModelChangedEvent();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), startPoint);
        if (startPoint != null) {
            endPoint = snappedPoint;
            // The popup's returned point becomes the end point that is drawn, measured and
            // committed.
            endPoint = lengthPopup.mouseMoved(endPoint);
            double distance = endPoint.subtract(startPoint).length();
            // For example, an end point straight to the right of the start reports 90 and one with
            // decreasing y reports 0.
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
        double angle = Math.toDegrees(Math.atan2(
            endPoint.getY() - startPoint.getY(),
            endPoint.getX() - startPoint.getX()));
        return (angle + 360 + 90) % 360;
    }

    @Override
    public void draw(GC gc) {
        // The preview line appears only between the first click and the next mouse move; tx/ty
        // convert model coordinates to canvas pixels.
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
            gc.fillRectangle(
                planCanvas.tx(snappedPoint.getX()) - 2,
                planCanvas.ty(snappedPoint.getY()) - 2, 5, 5);
        }
        // The popup and the selector's own marks are drawn last, over the preview line and point
        // marker.
        lengthPopup.display2d(gc);
        pointSelector.draw(gc);
    }
}

/*
 * Implements click and rubber-band selection of walls, openings and measure lines on the 2D plan.
 * A left press stores the screen start corner, any later move sets the opposite corner, and the
 * left release picks by point if nothing moved or by rectangle otherwise. The picked items then
 * either replace the canvas selection or, with Ctrl, are toggled into it. startPoint and endPoint
 * are the shared drag state: draw paints the rectangle only while both are set, and release clears
 * both. Hit tests turn model positions into screen pixels with tx and ty, so the tolerance of 10
 * is in pixels.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas2d.PointSelector;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.MeasureLine;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;

public class SelectionTool implements Tool2d {
    private final PlanCanvas planCanvas;
    private final PointSelector pointSelector;

    /**
     * Screen-pixel corners of the current drag. startPoint is set only between a left press and
     * its release, and endPoint only once the mouse has moved in that time.
     */
    private Vector2d startPoint;
    private Vector2d endPoint;

    public SelectionTool(PlanCanvas planCanvas) {
        this.planCanvas = planCanvas;
        pointSelector = new PointSelector(planCanvas);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.button == 1) {
            startPoint = new Vector2d(e.x, e.y);
            endPoint = null;
            planCanvas.redraw();
        }
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // Any move after the press, even by one pixel, sets endPoint and so turns the release into
        // a rectangle selection.
        if (startPoint != null) {
            endPoint = new Vector2d(e.x, e.y);
            planCanvas.redraw();
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // Read from the release event's state mask, so Ctrl only has to be held when the button
        // goes up.
        var ctrl = (e.stateMask & SWT.CTRL) > 0;
        if (e.button == 1) {
            if (startPoint != null) {
                if (endPoint == null) {
                    updateSelection(selectByPoint(startPoint), ctrl);
                } else {
                    updateSelection(selectByRect(), ctrl);
                }
            } else {
                // Reached when this tool recorded no left press. Without Ctrl this clears the
                // selection; with Ctrl the empty set toggles nothing.
                updateSelection(Set.of(), ctrl);
            }
            startPoint = null;
            endPoint = null;
            planCanvas.redraw();
        }
    }

    /**
     * With Ctrl the result is the symmetric difference of the current selection and the new items.
     * For current {A, B} and new {B, C}, B is in the intersection and is removed, and C is added,
     * giving {A, C}. The canvas selection is copied into a new HashSet before it is edited.
     */
    private void updateSelection(Set<BuildingItem> newItems, boolean ctrl) {
        if (ctrl) {
            // CTRL held - xor this item with the previous selection
            var existingSelection = new HashSet<BuildingItem>(planCanvas.getSelection());
            var intersection = intersect(existingSelection, newItems);
            var remaining = subtract(newItems, intersection);
            existingSelection.addAll(remaining);
            existingSelection.removeAll(intersection);
            planCanvas.setSelection(existingSelection);
        } else {
            planCanvas.setSelection(newItems);
        }
    }

    private static <T> Set<T> subtract(Set<T> a, Set<T> b) {
        var set = new HashSet<>(a);
        set.removeAll(b);
        return set;
    }

    private static <T> Set<T> intersect(Set<T> a, Set<T> b) {
        var set = new HashSet<>(a);
        set.retainAll(b);
        return set;
    }

    /**
     * Returns at most one item. Interior walls are tested before exterior walls, and the first
     * wall within reach wins; an opening on that wall near the point is returned instead of the
     * wall. Measure lines are tried only when no wall is near, and a missing block gives an empty
     * set.
     */
    private Set<BuildingItem> selectByPoint(Vector2d point) {
        var block = planCanvas.getBlock();
        if (block != null) {
            for (var wall : ListFunctions.<Wall> concat(block.getInteriorWalls(), block.getExteriorWalls())) {
                if (isNearWall(wall, point)) {
                    for (var opening : wall.getOpenings()) {
                        if (isNearOpening(wall, opening, point)) {
                            return Set.of(opening);
                        }
                    }
                    return Set.of(wall);
                }
            }
            for (var measureLine : block.getMeasureLines()) {
                if (isNearMeasureLine(measureLine, point)) {
                    return Set.of(measureLine);
                }
            }
        }
        return Set.of();
    }

    /**
     * Works in screen space. The opening's centre lies at getPosition times the wall vector from
     * the wall start, and its ends lie half its width, scaled to pixels by getScale, to either
     * side. For a 200-pixel wall with position 0.5, width 1 and scale 40, the opening spans 80 to
     * 120 pixels. The click is projected onto the wall line and counts if pointOnLine accepts the
     * projection on that span and the gap is under 10 pixels.
     */
    private boolean isNearOpening(Wall wall, Opening opening, Vector2d point) {
        var wallStart3d = new Vector3d(planCanvas.tx(wall.getStartPosition().getX()), planCanvas.ty(wall.getStartPosition().getY()), 0);
        var wallEnd3d = new Vector3d(planCanvas.tx(wall.getEndPosition().getX()), planCanvas.ty(wall.getEndPosition().getY()), 0);

        var v = new Vector3d(wallEnd3d.subtract(wallStart3d));
        var p = new Vector3d(point).subtract(wallStart3d);

        var openingMid = wallStart3d.add(v.multiply(opening.getPosition()));
        var openingStart = openingMid.subtract(v.normalize().multiply((opening.getWidth() / 2.0) * planCanvas.getScale()));
        var openingEnd = openingMid.add(v.normalize().multiply((opening.getWidth() / 2.0) * planCanvas.getScale()));

        var projected = p.project(v).add(wallStart3d);
        if (new Line3d(openingStart, openingEnd).pointOnLine(projected, true)) {
            var distance = new Vector3d(point).subtract(projected).length();
            return distance < 10;
        }
        return false;
    }

    private boolean isNearWall(Wall wall, Vector2d point) {
        var wallStart3d = new Vector3d(planCanvas.tx(wall.getStartPosition().getX()), planCanvas.ty(wall.getStartPosition().getY()), 0);
        var wallEnd3d = new Vector3d(planCanvas.tx(wall.getEndPosition().getX()), planCanvas.ty(wall.getEndPosition().getY()), 0);
        return isNearLine(wallStart3d, wallEnd3d, point);
    }

    private boolean isNearMeasureLine(MeasureLine measureLine, Vector2d point) {
        var measureLineStart = new Vector3d(planCanvas.tx(measureLine.getStartPosition().getX()), planCanvas.ty(measureLine.getStartPosition().getY()), 0);
        var measureLineEnd = new Vector3d(planCanvas.tx(measureLine.getEndPosition().getX()), planCanvas.ty(measureLine.getEndPosition().getY()), 0);
        return isNearLine(measureLineStart, measureLineEnd, point);
    }

    /**
     * If pointOnLine accepts the click's projection onto the line, the perpendicular distance
     * decides; otherwise the distance to the nearer end does. For the segment (0,0) to (100,0) and
     * the point (105,3), that fallback gives about 5.8 pixels, so the point counts as near.
     */
    private boolean isNearLine(Vector3d start, Vector3d end, Vector2d point) {
        var v = new Vector3d(end.subtract(start));
        var p = new Vector3d(point).subtract(start);
        var projected = p.project(v).add(start);
        if (new Line3d(start, end).pointOnLine(projected, true)) {
            var distance = new Vector3d(point).subtract(projected).length();
            return distance < 10;
        }

        var distance = Math.min(new Vector3d(point).subtract(start).length(), new Vector3d(point).subtract(end).length());
        return distance < 10;
    }

    /**
     * Walls and measure lines are included only when both ends lie inside the rectangle, but an
     * opening needs just one end inside, so an opening can be selected without its wall.
     */
    private Set<BuildingItem> selectByRect() {
        var selection = new HashSet<BuildingItem>();
        var block = planCanvas.getBlock();
        if (block != null) {
            ListFunctions.<Wall> concat(block.getInteriorWalls(), block.getExteriorWalls()).forEach(wall -> {
                if (withinSelection(wall)) {
                    selection.add(wall);
                }
                wall.getOpenings().forEach(opening -> {
                    if (withinSelection(wall, opening)) {
                        selection.add(opening);
                    }
                });
            });
            block.getMeasureLines().forEach(line -> {
                if (withinSelection(line)) {
                    selection.add(line);
                }
            });
        }
        return selection;
    }

    private boolean withinSelection(Wall wall) {
        var wallPoints = List.of(
                new Vector2d(planCanvas.tx(wall.getStartPosition().getX()), planCanvas.ty(wall.getStartPosition().getY())),
                new Vector2d(planCanvas.tx(wall.getEndPosition().getX()), planCanvas.ty(wall.getEndPosition().getY())));
        return ListFunctions.all(wallPoints, point -> withinSelection(point));
    }

    private boolean withinSelection(MeasureLine line) {
        var linePoints = List.of(
                new Vector2d(planCanvas.tx(line.getStartPosition().getX()), planCanvas.ty(line.getStartPosition().getY())),
                new Vector2d(planCanvas.tx(line.getEndPosition().getX()), planCanvas.ty(line.getEndPosition().getY())));
        return ListFunctions.all(linePoints, point -> withinSelection(point));
    }

    private boolean withinSelection(Wall wall, Opening opening) {
        var wallStart3d = new Vector3d(planCanvas.tx(wall.getStartPosition().getX()), planCanvas.ty(wall.getStartPosition().getY()), 0);
        var wallEnd3d = new Vector3d(planCanvas.tx(wall.getEndPosition().getX()), planCanvas.ty(wall.getEndPosition().getY()), 0);

        var v = new Vector3d(wallEnd3d.subtract(wallStart3d));

        var openingMid = wallStart3d.add(v.multiply(opening.getPosition()));
        var openingStart = openingMid.subtract(v.normalize().multiply((opening.getWidth() / 2.0) * planCanvas.getScale()));
        var openingEnd = openingMid.add(v.normalize().multiply((opening.getWidth() / 2.0) * planCanvas.getScale()));

        return withinSelection(new Vector2d(openingStart)) || withinSelection(new Vector2d(openingEnd));
    }

    /**
     * Min and max make the test work whichever way the rectangle was dragged, and points on the
     * edge count as inside. Both corners must be set, which holds on the release path that calls
     * selectByRect.
     */
    private boolean withinSelection(Vector2d point) {
        if (point.getX() < Math.min(startPoint.getX(), endPoint.getX())) {
            return false;
        }
        if (point.getY() < Math.min(startPoint.getY(), endPoint.getY())) {
            return false;
        }
        if (point.getX() > Math.max(startPoint.getX(), endPoint.getX())) {
            return false;
        }
        if (point.getY() > Math.max(startPoint.getY(), endPoint.getY())) {
            return false;
        }
        return true;
    }

    @Override
    public void draw(GC gc) {
        // An alpha of 76 out of 255 gives a fill about 30 percent opaque. The outline is then
        // drawn fully opaque, and the alpha stays reset to 255 for later drawing.
        if (startPoint != null && endPoint != null) {
            var color = new Color(23, 108, 161);
            gc.setForeground(color);
            gc.setBackground(color);
            gc.setAlpha(76);
            gc.fillRectangle((int) startPoint.getX(), (int) startPoint.getY(), (int) (endPoint.getX() - startPoint.getX()), (int) (endPoint.getY() - startPoint.getY()));
            gc.setAlpha(255);
            gc.drawRectangle((int) startPoint.getX(), (int) startPoint.getY(), (int) (endPoint.getX() - startPoint.getX()), (int) (endPoint.getY() - startPoint.getY()));
        }
    }
}

/*
 * Plan-view tool that adds a door or another opening type to the wall nearest a left click. Mouse
 * moves snap the cursor through a PointSelector, show the snapped coordinates in the status label
 * and mark the point when drawing. A click within 10 of a wall, after scaling, adds an opening
 * positioned by its fraction along that wall, with sizes that depend on the building's unit
 * system.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas2d.PointSelector;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Units;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class AddOpeningTool implements Tool2d
{
    private final PlanCanvas planCanvas;
    private final PointSelector pointSelector;
    /**
     * Last snapped point in model coordinates. It is null until the first move or click, and draw
     * skips the marker while it is null.
     */
    private Vector2d snappedPoint;
    private Opening.OpeningType openingType;

    public AddOpeningTool(PlanCanvas planCanvas, Opening.OpeningType openingType)
    {
        this.planCanvas = planCanvas;
        this.pointSelector = new PointSelector(planCanvas);
        this.openingType = openingType;
    }

    @Override
    public void cancel()
    {
        planCanvas.redraw();
        planCanvas.setStatusLabel("");
        pointSelector.clear();
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        if (e.button == 1)
        {
            planCanvas.redraw();
            // Snapped here too, since a click may come before any mouse move.
            snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);

            Block block = planCanvas.getBlock();

            if (block != null)
            {
                // Find closest wall
                List<Wall> walls = ListFunctions.concat(block.getInteriorWalls(), block.getExteriorWalls());
                // Interior and exterior walls compete equally for the nearest.
                Wall closestWall = ListFunctions.minBy(walls, wall -> distanceToWall(wall, snappedPoint));

                if (closestWall != null)
                {
                    // Add opening at the nearest point on the wall
                    if (distanceToWall(closestWall, snappedPoint) * planCanvas.getScale() < 10)
                    {
                        Vector2d v1 = snappedPoint.subtract(closestWall.getStartPosition());
                        Vector2d v2 = closestWall.getEndPosition().subtract(closestWall.getStartPosition());
                        // The length of the click offset projected onto the wall, divided by the
                        // wall length, gives the position ratio. For example, a wall from (0,0) to
                        // (4,0) clicked at (1,0.1) projects to 1, so the ratio is 1/4 = 0.25.
                        double length = new Vector3d(v1).project(new Vector3d(v2)).length();
                        double totalLength = closestWall.getEndPosition().subtract(closestWall.getStartPosition()).length();
                        if (planCanvas.getBuilding().getUnits() == Units.IP)
                        {
                            // The sizes depend only on the unit system, and the fourth one also on
                            // whether the opening is a door: 6.5 against 3.5 in IP units, and 2.0
                            // against 1.1 otherwise.
                            closestWall.addOpening(new Opening(length / totalLength, 1.0, 3.0, openingType == Opening.OpeningType.DOOR ? 6.5 : 3.5, openingType));
                        }
                        else
                        {
                            closestWall.addOpening(new Opening(length / totalLength, 1.0, 0.9, openingType == Opening.OpeningType.DOOR ? 2.0 : 1.1, openingType));
                        }
                        // Listeners are told only when an opening was actually added.
                        planCanvas.fireModelChangedEvent();
                    }
                }
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        planCanvas.redraw();
    }

    /**
     * Finds the point nearest on the wall segment by clamping the projection parameter t to the
     * range 0 to 1. For example, with a wall from (0,0) to (2,0) and the point (3,1), t = 1.5, so
     * the closest point is the end and the distance is about 1.414.
     */
    private static double distanceToWall(Wall wall, Vector2d point)
    {
        Vector2d end = wall.getEndPosition();
        Vector2d start = wall.getStartPosition();

        Vector2d v = end.subtract(start);
        double t = v.dot(point.subtract(start)) / v.dot(v);

        Vector2d closest;

        if (t < 0)
        {
            closest = start;
        }
        else if (t > 1)
        {
            closest = end;
        }
        else
        {
            closest = start.add(end.subtract(start).multiply(t));
        }

        return point.subtract(closest).length();
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);
        // Shows the snapped model coordinates to three decimals, for example "(1.250, 3.000)".
        planCanvas.setStatusLabel(String.format("(%.3f, %.3f)", snappedPoint.getX(), snappedPoint.getY()));
        planCanvas.redraw();
    }

    @Override
    public void draw(GC gc)
    {
        if (snappedPoint != null)
        {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            // A 5×5 pixel square centred on the snapped point's screen position.
            gc.fillRectangle(planCanvas.tx(snappedPoint.getX()) - 2, planCanvas.ty(snappedPoint.getY()) - 2, 5, 5);
        }
        pointSelector.draw(gc);
    }
}

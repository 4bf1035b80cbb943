/*
 * Moves selected walls, measure lines or openings by dragging between two left clicks. The first
 * click records the original position of every vertex or opening to move. Each mouse move then
 * rewrites them as original plus offset, so the model shows the move live. A second click, or
 * Enter in the length popup, intersects the block's walls and clears the records to keep the
 * result. cancel() with records still present puts every recorded item back.
 * startMovingSelection() starts a move from outside a click, with a start point derived from the
 * selection.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas2d.PointSelector;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.MeasureLine;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Vertex2d;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class MoveTool implements Tool2d {

    private final PlanCanvas planCanvas;

    private final PointSelector pointSelector;

    private final ScalarPopup lengthPopup;

    private Vector2d snappedPoint;

    private Vector2d startPoint;

    private Vector2d endPoint;

    /**
     * Original positions captured at the start of a move; updatePositions always offsets from
     * these, so offsets never accumulate across mouse moves.
     */
    private Map<Vertex2d, Vector2d> vertexPositions = new HashMap<>();
    /**
     * Each moved opening's original position along its wall, as a fraction of the wall's length.
     */
    private Map<Opening, Double> openingPositions = new HashMap<>();
    /**
     * Wall that holds each opening of the block, rebuilt on each first click; updatePositions uses
     * it to slide the opening along that wall.
     */
    private Map<Opening, Wall> wallsForOpenings = new HashMap<>();

    public MoveTool(PlanCanvas planCanvas) {
        this.planCanvas = planCanvas;
        pointSelector = new PointSelector(planCanvas);
        lengthPopup = new ScalarPopup(planCanvas);
        // As on a second click, walls are intersected at their new positions, and the maps are
        // cleared after applying the typed move so the following cancel() keeps it.
        lengthPopup.addTextEnteredCallback((length, endPoint) -> {
            // Example: start (0,0), entry point (3,4), typed 5 gives a movement of (3,4); typed 10
            // gives (6,8).
            Vector2d movement = ScalarPopup.getEndPointByLength(startPoint, endPoint, length)
                .subtract(startPoint);
            updatePositions(movement);
            Block block = planCanvas.getBlock();
            if (block != null) {
                Intersector.intersectWalls(block);
            }
            vertexPositions.clear();
            openingPositions.clear();
            cancel();
            planCanvas.fireModelChangedEvent();
        });
    }

    @Override
    public void cancel() {
        // Once the recorded maps have been cleared on commit, the restore loops below change
        // nothing, so calling cancel() afterwards keeps the move.
        startPoint = null;
        endPoint = null;
        planCanvas.redraw();
        planCanvas.setStatusLabel("");
        pointSelector.clear();
        lengthPopup.clear();
        vertexPositions.forEach((vertex, position) -> vertex.setPosition(position));
        vertexPositions.clear();
        openingPositions.forEach((opening, position) -> opening.setPosition(position));
        openingPositions.clear();
        wallsForOpenings.clear();
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.button == 1) {
            if (startPoint == null) {
                Block block = planCanvas.getBlock();
                if (block != null) {
                    // Called before the vertices are gathered, so the vertices collected from the
                    // selection are those present after this call.
                    block.collapseEqualVertices();
                }
                startPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);

                List<Vertex2d> verticesToMove = new ArrayList<>();
                List<Opening> openingsToMove = new ArrayList<>();
                for (BuildingItem item : planCanvas.getSelection()) {
                    if (item instanceof Wall wall) {
                        verticesToMove.add(wall.getStartVertex());
                        verticesToMove.add(wall.getEndVertex());
                    } else if (item instanceof MeasureLine measureLine) {
                        verticesToMove.add(measureLine.getStartVertex());
                        verticesToMove.add(measureLine.getEndVertex());
                    } else if (item instanceof Opening opening) {
                        openingsToMove.add(opening);
                    }
                }

                // With nothing selected, the vertices lying under the points the selector last
                // snapped to are moved instead.
                if (verticesToMove.isEmpty() && openingsToMove.isEmpty()) {
                    verticesToMove.addAll(getVerticesAt(pointSelector.getLastSnappedToPoints()));
                }

                // Vertices take precedence: if any vertex is collected, selected openings are not
                // recorded and stay where they are.
                if (verticesToMove.isEmpty()) {
                    openingsToMove.forEach(opening -> openingPositions.put(opening, opening.getPosition()));
                } else {
                    // A vertex shared by two selected walls is listed twice, but the map keeps one
                    // entry per key, so it moves once.
                    verticesToMove.forEach(vertex -> vertexPositions.put(vertex, vertex.getPosition()));
                }

                wallsForOpenings.clear();
                if (block != null) {
                    // Maps openings on both interior and exterior walls, so any opening recorded
                    // above can find its wall.
                    for (Wall wall : ListFunctions.concat(block.getInteriorWalls(), block.getExteriorWalls())) {
                        wall.getOpenings().forEach(opening -> wallsForOpenings.put(opening, wall));
                    }
                }
            } else if (endPoint != null) {
                Block block = planCanvas.getBlock();
                if (block != null) {
                    Intersector.intersectWalls(block);
                }
                vertexPositions.clear();
                openingPositions.clear();
                wallsForOpenings.clear();
                cancel();
            }
            // Runs after both the first and the second click, so listeners also hear about the
            // first one.
            planCanvas.fireModelChangedEvent();
            planCanvas.redraw();
        }
    }

    public void startMovingSelection() {
        // The minimum x and y over the selected walls' and measure lines' vertices give the start
        // point; openings are ignored here.
        double x=Integer.MAX_VALUE, y=Integer.MAX_VALUE;
        List<Vertex2d> verticesToMove = new ArrayList<>();
        for (BuildingItem item : planCanvas.getSelection()) {
            if (item instanceof Wall wall) {
                verticesToMove.add(wall.getStartVertex());
                verticesToMove.add(wall.getEndVertex());
                x = Math.min(x, wall.getStartVertex().getPosition().getX());
                x = Math.min(x, wall.getEndVertex().getPosition().getX());
                y = Math.min(y, wall.getStartVertex().getPosition().getY());
                y = Math.min(y, wall.getEndVertex().getPosition().getY());
            }
            if (item instanceof MeasureLine measureLine) {
                verticesToMove.add(measureLine.getStartVertex());
                verticesToMove.add(measureLine.getEndVertex());
                x = Math.min(x, measureLine.getStartVertex().getPosition().getX());
                x = Math.min(x, measureLine.getEndVertex().getPosition().getX());
                y = Math.min(y, measureLine.getStartVertex().getPosition().getY());
                y = Math.min(y, measureLine.getEndVertex().getPosition().getY());
            }
        }
        // Converted to pixels because getSnappedPoint takes screen coordinates, as it does for
        // mouse events.
        int tx = planCanvas.tx(x);
        int ty = planCanvas.ty(y);

        startPoint = pointSelector.getSnappedPoint(new Vector2d(tx, ty), null);
        verticesToMove.forEach(vertex -> vertexPositions.put(vertex, vertex.getPosition()));
    }

    private List<Vertex2d> getVerticesAt(List<Vector2d> points) {
        List<Vertex2d> vertices = new ArrayList<>();
        Block block = planCanvas.getBlock();
        if (block != null) {
            vertices.addAll(block.getVertices());
            block.getInteriorWalls().forEach(wall -> {
                vertices.add(wall.getStartVertex());
                vertices.add(wall.getEndVertex());
            });
        }
        // A vertex is chosen when it lies within 1e-4 of any given point; the list may hold
        // duplicates, which the position map later merges.
        return ListFunctions.select(vertices,
            vertex -> ListFunctions.any(points, point -> point.subtract(vertex.getPosition()).length() < 1.0e-4));
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        planCanvas.fireModelChangedEvent();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // The vertices being dragged are handed to the selector's skip set before each snap.
        pointSelector.setVerticesToSkip(vertexPositions.keySet());
        snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), startPoint);
        if (startPoint != null) {
            endPoint = snappedPoint;
            endPoint = lengthPopup.mouseMoved(endPoint);
            // The offset is the end point minus the start point, applied to the recorded originals
            // on every move.
            updatePositions(endPoint.subtract(startPoint));
            double distance = endPoint.subtract(startPoint).length();
            planCanvas.setStatusLabel(
                String.format("(%.3f, %.3f) %.3f%s",
                    snappedPoint.getX(),
                    snappedPoint.getY(),
                    distance,
                    planCanvas.getBuilding().getLengthUnits()));
        } else {
            planCanvas.setStatusLabel(
                String.format("(%.3f, %.3f)", snappedPoint.getX(), snappedPoint.getY()));
        }
        planCanvas.redraw();
    }

    private void updatePositions(Vector2d movement) {
        vertexPositions.forEach((vertex, position) -> vertex.setPosition(position.add(movement)));
        // Openings slide along their wall: project the moved point onto the wall, clamped to [0, 1]
        openingPositions.forEach((opening, position) -> {
            Block block = planCanvas.getBlock();
            if (block != null) {
                Wall wall = wallsForOpenings.get(opening);
                if (wall != null) {
                    Vector2d wallEnd = wall.getEndPosition();
                    Vector2d wallStart = wall.getStartPosition();
                    Vector2d wallVector = wallEnd.subtract(wallStart);
                    Vector2d originalPosition2d = wallVector.multiply(position).add(wallStart);
                    Vector2d newPosition2d = originalPosition2d.add(movement);
                    Vector2d projectedPosition2d =
                        newPosition2d.subtract(wallStart).project(wallEnd.subtract(wallStart));
                    // The projection's length only gives distance, not side, so the cap at 1
                    // limits one end and the dot-product check below limits the other.
                    double newPosition = Math.min(projectedPosition2d.length() / wall.getLength(), 1.0);
                    if (projectedPosition2d.dot(wallVector) < 0) {
                        newPosition = 0.0;
                    }
                    opening.setPosition(newPosition);
                }
            }
        });
    }

    @Override
    public void keyPressed(KeyEvent e) {
        lengthPopup.keyPressed(e);
    }

    @Override
    public void draw(GC gc) {
        // Only the snapped point is marked, with no preview line; the moved items themselves show
        // the drag.
        if (snappedPoint != null) {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(
                planCanvas.tx(snappedPoint.getX()) - 2,
                planCanvas.ty(snappedPoint.getY()) - 2, 5, 5);
        }
        lengthPopup.display2d(gc);
        pointSelector.draw(gc);
    }
}

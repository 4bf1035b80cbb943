/*
 * Adds or removes corners of a block's exterior outline, with the mode fixed at construction. Each
 * press snaps the cursor to a model point through PointSelector. In add mode the nearest exterior
 * wall is split at that point, and the nearest vertex becomes movingVertex, which mouseMoved drags
 * until release. In remove mode the two walls meeting at the nearest vertex are merged. Both edits
 * index exterior walls by vertex index, so wall i must run from vertex i to vertex i+1.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas2d.PointSelector;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Vertex2d;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class VertexTool implements Tool2d {
    private final PlanCanvas planCanvas;
    private final PointSelector pointSelector;
    /**
     * Set only by an add-mode press and cleared on release or cancel. snappedPoint holds model
     * coordinates, which draw turns back into pixels.
     */
    private Vertex2d movingVertex;
    private Vector2d snappedPoint;

    private boolean addVertex;

    public VertexTool(PlanCanvas planCanvas, boolean addVertex) {
        this.planCanvas = planCanvas;
        pointSelector = new PointSelector(planCanvas);
        this.addVertex = addVertex;
    }

    @Override
    public void cancel() {
        planCanvas.redraw();
        planCanvas.setStatusLabel("");
        pointSelector.clear();
        movingVertex = null;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.button == 1) {
            planCanvas.redraw();
            // Snapped here too, since a click may come before any mouse move.
            snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);
            var block = planCanvas.getBlock();

            if (block != null) {
                if (addVertex) {
                    addVertex(block, new Vertex2d(snappedPoint));
                    block.collapseEqualVertices();
                    // Looked up after collapsing. If the click hits an existing vertex, addVertex
                    // returns early, so that existing vertex is the one dragged.
                    movingVertex = ListFunctions.minBy(block.getVertices(), vertex -> vertex.getPosition().subtract(snappedPoint).length());
                } else {
                    removeVertex(block, new Vertex2d(snappedPoint));
                }
                planCanvas.fireModelChangedEvent();
            }
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        movingVertex = null;
        planCanvas.redraw();
        // mouseMoved moves the vertex without firing an event, so this reports the final position.
        // It fires on every release, whether or not anything changed.
        planCanvas.fireModelChangedEvent();
    }

    /**
     * Picks the outline edge with the smallest clamped distance to the point, and earlier edges
     * win ties. It swaps that wall for splitWall's pieces at the same index, keeping the outline
     * order. For the square (0,0), (10,0), (10,10), (0,10) and the point (5,1), edge 0 is 1 away,
     * so wall 0 is split.
     */
    static void addVertex(Block block, Vertex2d newVertex) {
        var vertices = block.getVertices();

        double bestDistance = Double.POSITIVE_INFINITY;
        int bestPosition = 0;
        for (int i = 0; i < vertices.size(); i++) {
            var a = vertices.get(i);
            var b = vertices.get((i + 1) % vertices.size());

            double distance = distanceToLine(new Line3d(new Vector3d(a.getPosition()), new Vector3d(b.getPosition())), newVertex.getPosition());
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPosition = i;
            }
        }

        if (ListFunctions.any(vertices, vertex -> newVertex.getPosition().equalsWithTolerance(vertex.getPosition()))) {
            return;
        }

        var exteriorWalls = block.getExteriorWalls();
        var wall = exteriorWalls.get(bestPosition);

        exteriorWalls.remove(bestPosition);
        exteriorWalls.addAll(bestPosition, Wall.splitWall(wall, List.of(newVertex.getPosition())));
        block.setExteriorWalls(exteriorWalls);
    }

    /**
     * Keeps at least a triangle. There is no distance limit, so the vertex nearest the click is
     * removed however far away it is.
     */
    static void removeVertex(Block block, Vertex2d removedVertex) {
        var vertices = block.getVertices();
        if (vertices.size() <= 3) {
            return;
        }

        double bestDistance = Double.POSITIVE_INFINITY;
        int bestPosition = 0;
        for (int i = 0; i < vertices.size(); i++) {
            var a = vertices.get(i);

            double distance = a.getPosition().subtract(removedVertex.getPosition()).length();
            if (distance < bestDistance) {
                bestDistance = distance;
                bestPosition = i;
            }
        }

        // Replace the two walls meeting at the nearest vertex with one merged wall
        var exteriorWalls = block.getExteriorWalls();
        int prevPosition = (bestPosition + exteriorWalls.size() - 1) % exteriorWalls.size();
        var wall1 = exteriorWalls.get(prevPosition);
        var wall2 = exteriorWalls.get(bestPosition);

        // Removing the earlier wall first shifts wall2 down to prevPosition. The exception is a
        // nearest vertex of 0: with four walls, prevPosition is 3, and after that removal the
        // index wraps to 0, where wall2 still sits.
        exteriorWalls.remove(prevPosition);
        if (prevPosition >= exteriorWalls.size()) {
            prevPosition = 0;
        }
        exteriorWalls.remove(prevPosition);
        exteriorWalls.add(prevPosition, Wall.mergeWalls(wall1, wall2));
        block.setExteriorWalls(exteriorWalls);
    }

    /**
     * For the edge (0,0) to (10,0) and the point (15,2), t is 1.5, so the end is closest and the
     * distance is about 5.4.
     */
    private static double distanceToLine( Line3d edge, Vector2d point) {
        var end = edge.getEnd();
        var start = edge.getStart();
        var v = end.subtract(start);
        double t = v.dot(new Vector3d(point).subtract(start)) / v.dot(v);
        Vector3d closest;
        if (t < 0) {
            closest = start;
        } else if (t > 1) {
            closest = end;
        } else {
            closest = start.add(end.subtract(start).multiply(t));
        }
        return new Vector3d(point).subtract(closest).length();
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // The dragged vertex is passed as a vertex to skip, which keeps its own position out of
        // the snap result.
        pointSelector.setVerticesToSkip(movingVertex == null ? Set.of() : Set.of(movingVertex));
        snappedPoint = pointSelector.getSnappedPoint(new Vector2d(e.x, e.y), null);
        planCanvas.setStatusLabel(String.format("(%.3f, %.3f)", snappedPoint.getX(), snappedPoint.getY()));
        if (movingVertex != null) {
            movingVertex.setPosition(snappedPoint);
        }
        planCanvas.redraw();
    }

    @Override
    public void draw(GC gc) {
        if (snappedPoint != null) {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            // A 5 by 5 pixel square, offset by 2 so it is centred on the snapped point.
            gc.fillRectangle(planCanvas.tx(snappedPoint.getX()) - 2, planCanvas.ty(snappedPoint.getY()) - 2, 5, 5);
        }
        pointSelector.draw(gc);
    }
}

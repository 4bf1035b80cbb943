/*
 * Turns a pointer position on the 2D plan canvas into a snapped model point and remembers what it
 * snapped to, so that the snap can be drawn. getSnappedPoint tries three things in turn, each
 * within a 10-pixel screen radius. First it tries a nearby vertex. Next it rounds to a 0.1 grid
 * and aligns with recently snapped vertices or an optional start point. Last it tries the nearest
 * outline or interior-wall edge. draw and getLastSnappedToPoints read the fields this leaves
 * behind, so they reflect only the latest call. Vertices passed to setVerticesToSkip are left out
 * of both point and edge candidates.
 */
package com.syneza.modeller.canvas2d;

import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Vertex2d;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class PointSelector {
    private final PlanCanvas planCanvas;
    private List<Vector2d> points = new ArrayList<>();
    private Set<Vertex2d> verticesToSkip = new HashSet<>();
    /**
     * Reference vertices behind the last result, which draw marks; one vertex can appear twice
     * when both its x and y alignments were taken.
     */
    private List<Vector2d> snappedFromPoints = new ArrayList<>();
    private Vector2d snappedToPoint = null;
    private Line3d snappedToEdge = null;
    /**
     * Up to five directly snapped vertices, oldest first, matched with equalsWithTolerance; only
     * these serve as horizontal and vertical alignment references, and clear leaves them in place.
     */
    private ArrayList<Vector2d> recentSnappedPoints = new ArrayList<>();

    public PointSelector(PlanCanvas planCanvas) {
        this.planCanvas = planCanvas;
    }

    public void setVerticesToSkip(Set<Vertex2d> verticesToSkip) {
        this.verticesToSkip = new HashSet<>(verticesToSkip);
    }

    public void clear() {
        snappedFromPoints.clear();
        snappedToPoint = null;
        snappedToEdge = null;
    }

    public Vector2d getSnappedPoint(Vector2d screenPoint, Vector2d startPoint) {
        // Screen coordinates are truncated to whole pixels before conversion to model coordinates.
        Vector2d point = new Vector2d(planCanvas.inverseTx((int) screenPoint.getX()), planCanvas.inverseTy((int) screenPoint.getY()));
        Block block = planCanvas.getBlock();
        if (block != null) {
            points = getAllPoints(block);
            snappedFromPoints = new ArrayList<>();
            snappedToEdge = null;
            {
                // First choice is the nearest vertex, taken only when it lies under 10 pixels away
                // on screen; it then also becomes a recent alignment reference.
                Vector2d closestPoint = ListFunctions.minBy(points, p -> p.subtract(point).length());
                if (closestPoint != null && closeInScreen(point, closestPoint)) {
                    snappedFromPoints.add(closestPoint);
                    snappedToPoint = closestPoint;
                    addRecentSnappedPoint(closestPoint);
                    return snappedToPoint;
                }
            }
            // Otherwise round to the grid and let recent vertices override a coordinate: a
            // reference at (3, 7) turns a grid point (2.9, 4.2) lying near x = 3 into (3, 4.2). A
            // later match in the loop overwrites an earlier one.
            Vector2d snappedPoint = snapToGrid(point);
            for (Vector2d otherPoint : points) {
                if (canSnap(otherPoint)) {
                    Vector2d verticalFromOtherPoint = new Vector2d(otherPoint.getX(), snappedPoint.getY());
                    Vector2d horizontalFromOtherPoint = new Vector2d(snappedPoint.getX(), otherPoint.getY());
                    if (closeInScreen(point, verticalFromOtherPoint)) {
                        snappedPoint = verticalFromOtherPoint;
                        snappedFromPoints.add(otherPoint);
                    }
                    if (closeInScreen(point, horizontalFromOtherPoint)) {
                        snappedPoint = horizontalFromOtherPoint;
                        snappedFromPoints.add(otherPoint);
                    }
                }
            }
            // The start point aligns the same way and overrides vertex alignment, but it is not
            // added to snappedFromPoints, so draw shows no guide to it.
            if (startPoint != null) {
                Vector2d verticalFromStartPoint = new Vector2d(startPoint.getX(), snappedPoint.getY());
                Vector2d horizontalFromStartPoint = new Vector2d(snappedPoint.getX(), startPoint.getY());
                if (closeInScreen(point, verticalFromStartPoint)) {
                    snappedPoint = verticalFromStartPoint;
                }
                if (closeInScreen(point, horizontalFromStartPoint)) {
                    snappedPoint = horizontalFromStartPoint;
                }
            }
            Vector2d pointToSnapToEdges = snappedPoint;
            {
                // The closest projection onto any usable edge wins if it is under 10 pixels from
                // the candidate, not from the raw pointer; the edge is kept for drawing.
                List<PointWithEdge> snappedToEdges = ListFunctions.compact(ListFunctions.map(getAllEdges(block), edge -> projectOntoEdge(edge, pointToSnapToEdges)));
                PointWithEdge closestPointToEdges = ListFunctions.minBy(snappedToEdges, p -> p.point.subtract(pointToSnapToEdges).length());
                if (closestPointToEdges != null && closeInScreen(snappedPoint, closestPointToEdges.point)) {
                    snappedToPoint = closestPointToEdges.point;
                    snappedToEdge = closestPointToEdges.edge;
                    return snappedToPoint;
                }
            }
            snappedToPoint = snappedPoint;
            return snappedToPoint;
        }
        // Without a block only grid snapping applies, and earlier snap marks are dropped.
        clear();
        snappedToPoint = snapToGrid(point);
        return snappedToPoint;
    }

    private boolean canSnap(Vector2d point) {
        return ListFunctions.any(recentSnappedPoints, recent -> recent.equalsWithTolerance(point));
    }

    private void addRecentSnappedPoint(Vector2d closestPoint) {
        // Entries within tolerance of the new point are dropped so it is stored once, then it is
        // appended as newest; a sixth entry pushes out the oldest.
        recentSnappedPoints = new ArrayList<>(ListFunctions.select(recentSnappedPoints, recent -> !recent.equalsWithTolerance(closestPoint)));
        recentSnappedPoints.remove(closestPoint);
        recentSnappedPoints.add(closestPoint);
        if (recentSnappedPoints.size() > 5) {
            recentSnappedPoints.removeFirst();
        }
    }

    private boolean closeInScreen(Vector2d a, Vector2d b) {
        // Model distance times canvas scale is compared with 10: at scale 50, points count as
        // close when less than 0.2 model units apart.
        return a.subtract(b).length() * planCanvas.getScale() < 10;
    }

    private Vector2d snapToGrid(Vector2d point) {
        // Rounds each coordinate to the nearest 0.1: 2.47 becomes 2.5 and -2.47 becomes -2.5.
        return new Vector2d(Math.round(point.getX() * 10) / 10.0,
                Math.round(point.getY() * 10) / 10.0);
    }

    /**
     * t places the foot of the perpendicular along the segment; outside 0..1 it lies beyond an
     * end, giving null. Edge (0,0)-(4,0) with point (1,3) gives t = 0.25 and (1,0); point (5,1)
     * gives t = 1.25.
     */
    private static PointWithEdge projectOntoEdge(Line3d edge, Vector2d point) {
        Vector3d end = edge.getEnd();
        Vector3d start = edge.getStart();
        Vector3d v = end.subtract(start);
        double t = v.dot(new Vector3d(point).subtract(start)) / v.dot(v);
        if (t < 0 || t > 1) {
            return null;
        }
        Vector3d closest = start.add(end.subtract(start).multiply(t));
        return new PointWithEdge(new Vector2d(closest.getX(), closest.getY()), edge);
    }

    private record PointWithEdge(Vector2d point, Line3d edge) {
    }

    private List<Vector2d> getAllPoints(Block block) {
        // A set, so a vertex shared by the outline and a wall is listed once; skipped vertices are
        // removed before positions are taken.
        Set<Vertex2d> vertices = new HashSet<>();
        vertices.addAll(ListFunctions.flatMap(block.getInteriorWalls(), wall -> List.of(wall.getStartVertex(), wall.getEndVertex())));
        vertices.addAll(block.getVertices());
        vertices.removeAll(verticesToSkip);
        return ListFunctions.map(vertices, Vertex2d::getPosition);
    }

    private List<Line3d> getAllEdges(Block block) {
        List<Line3d> edges = new ArrayList<>();
        List<Vertex2d> vertices = block.getVertices();
        // The modulo closes the outline by pairing the last vertex with the first, so four
        // vertices give four edges; an edge touching a skipped vertex is left out.
        for (int i = 0; i < vertices.size(); ++i) {
            Vertex2d a = vertices.get(i);
            Vertex2d b = vertices.get((i + 1) % vertices.size());
            if (!verticesToSkip.contains(a) && !verticesToSkip.contains(b)) {
                edges.add(new Line3d(new Vector3d(a.getPosition()), new Vector3d(b.getPosition())));
            }
        }
        block.getInteriorWalls().forEach(wall -> {
            Vertex2d a = wall.getStartVertex();
            Vertex2d b = wall.getEndVertex();
            if (!verticesToSkip.contains(a) && !verticesToSkip.contains(b)) {
                edges.add(new Line3d(new Vector3d(a.getPosition()), new Vector3d(b.getPosition())));
            }
        });
        return edges;
    }

    public void draw(GC gc) {
        if (snappedToEdge != null) {
            gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.setLineWidth(2);
            Vector3d a = snappedToEdge.getStart();
            Vector3d b = snappedToEdge.getEnd();
            gc.drawLine(planCanvas.tx(a.getX()), planCanvas.ty(a.getY()), planCanvas.tx(b.getX()), planCanvas.ty(b.getY()));
            gc.setLineWidth(1);
        }
        snappedFromPoints.forEach(point -> {
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(planCanvas.tx(point.getX()) - 2, planCanvas.ty(point.getY()) - 2, 5, 5);
            // A dashed guide joins the result to a reference sharing its exact x or y, after which
            // the line style is reset to solid.
            if (snappedToPoint != null && (snappedToPoint.getX() == point.getX() || snappedToPoint.getY() == point.getY())) {
                gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
                gc.setLineDash(new int[]{2, 2});
                gc.drawLine(planCanvas.tx(snappedToPoint.getX()), planCanvas.ty(snappedToPoint.getY()), planCanvas.tx(point.getX()), planCanvas.ty(point.getY()));
                gc.setLineStyle(SWT.LINE_SOLID);
            }
            // A reference equal to the result, as after a direct vertex snap, is redrawn as a
            // white square with a black outline.
            if (snappedToPoint != null && snappedToPoint.getX() == point.getX() && snappedToPoint.getY() == point.getY()) {
                gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
                gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
                gc.fillRectangle(planCanvas.tx(point.getX()) - 2, planCanvas.ty(point.getY()) - 2, 5, 5);
                gc.drawRectangle(planCanvas.tx(point.getX()) - 2, planCanvas.ty(point.getY()) - 2, 5, 5);
            }
        });
    }

    /**
     * Returns the edge's two ends when the last snap landed on an edge, otherwise the snapped
     * point, or nothing before any snap or after clear.
     */
    public List<Vector2d> getLastSnappedToPoints() {
        if (snappedToEdge != null) {
            return List.of(new Vector2d(snappedToEdge.getStart()), new Vector2d(snappedToEdge.getEnd()));
        } else if (snappedToPoint != null) {
            return List.of(snappedToPoint);
        } else
            return List.of();
    }
}

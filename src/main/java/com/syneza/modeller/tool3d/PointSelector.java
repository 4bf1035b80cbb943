/*
 * Snaps a point the user picks in world space to nearby model geometry, and keeps what it snapped
 * to so the snap can be drawn. getSnappedPoint tries four stages in order: the nearest vertex,
 * then a face normal crossing the line of sight, then axis-parallel guide lines through snappable
 * vertices and their crossings, and last the nearest face edge. The first two stages return at
 * once, while each of the last two refines the point the stage before it left. Each call resets
 * snappedFromPoints, snappedToEdges and snappedToPoint, which display3d and display2d then read,
 * so drawing reflects the latest call. Faces of building items passed to setBuildingItemsToSkip
 * are ignored by every stage.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.HasCamera;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.syneza.modeller.model.building.BuildingItem;
import com.gsl.gwt.shared.XYZ;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PointSelector {

    private final HasCamera hasCamera;
    private final Model model;
    /**
     * Matched by contains against the BuildingItem objects in a face's data; one match is enough
     * to drop the face.
     */
    private final Set<Object> buildingItemsToSkip = new HashSet<>();

    /**
     * Reference points the current snap was derived from, drawn as square markers in display2d and
     * as dashed guides to snappedToPoint in display3d.
     */
    private List<Vector3d> snappedFromPoints = new ArrayList<>();
    /**
     * Face edges the current snap landed on, drawn thick in display3d; only the edge stage of
     * getSnappedPoint fills it.
     */
    private List<Line3d> snappedToEdges = new ArrayList<>();
    /**
     * Null when the last call found nothing to snap to, in which case display3d draws no guides.
     */
    private Vector3d snappedToPoint = null;
    /**
     * Up to five vertices snapped to most recently, oldest first; unlike the other state it
     * survives both clear() and new calls, and it decides which vertices produce axis guides.
     */
    private ArrayList<Vector3d> recentSnappedPoints = new ArrayList<>();

    public PointSelector(HasCamera hasCamera, Model model) {
        this.hasCamera = hasCamera;
        this.model = model;
    }

    /**
     * Drops the current snap so nothing is drawn, but keeps recentSnappedPoints and the skip set.
     */
    public void clear() {
        snappedFromPoints.clear();
        snappedToEdges.clear();
        snappedToPoint = null;
    }

    /**
     * Replaces the skip set; the elements are copied in, so later changes to the caller's set are
     * not seen here.
     */
    public void setBuildingItemsToSkip(Set<? extends Object> buildingItemsToSkip) {
        this.buildingItemsToSkip.clear();
        this.buildingItemsToSkip.addAll(buildingItemsToSkip);
    }

    /**
     * A null additionalPoint becomes an empty list, and with no face the face-normal stage is
     * skipped.
     */
    public Point3d getSnappedPoint(Point3d point, XYZ additionalPoint, Double maxDistance, Plane3d plane) {
        return getSnappedPoint(point, additionalPoint == null ? List.of() : List.of(additionalPoint), maxDistance, plane, null, null);
    }

    public Point3d getSnappedPoint(Point3d point, XYZ additionalPoint, Double maxDistance, Plane3d plane, Face face, Vector3d pointOnFace) {
        return getSnappedPoint(point, additionalPoint == null ? List.of() : List.of(additionalPoint), maxDistance, plane, face, pointOnFace);
    }

    /**
     * Returns the snapped point, or the input point unchanged when no stage applies;
     * additionalPoints always count as snappable, a non-null maxDistance rejects candidates too
     * far from the camera, and a non-null plane rejects candidates more than SNAP_DISTANCE from
     * it.
     */
    public Point3d getSnappedPoint(Point3d point, List<? extends XYZ> additionalPoints, Double maxDistance, Plane3d plane, Face face, Vector3d pointOnFace) {
        // World-space tolerance shared by every stage below.
        double SNAP_DISTANCE = 0.3;

        // Reset first so a call that snaps to nothing leaves nothing to draw.
        snappedFromPoints = new ArrayList<>();
        snappedToEdges = new ArrayList<>();
        snappedToPoint = null;

        // Guide lines are tested against this line of sight through the point, so they snap where
        // they appear under the cursor, not only near the 3D point.
        Line3d lineIntoScreen = getLineIntoScreen(point);

        // Never null, because getAllVertices always includes the origin; with no faces the origin
        // is still a snap target.
        Vector3d nearestVertex = getNearestVertex(point);
        if (nearestVertex != null) {
            Vector3d toNearestVertex = nearestVertex.subtract(new Vector3d(point));
            // Example: a vertex at (1,0,0) and a point at (1.2,0,0) are 0.2 apart, which is under
            // 0.3, so the point snaps; at (1.4,0,0) it would not.
            if (toNearestVertex.length() < SNAP_DISTANCE) {
                point = new Point3d(nearestVertex);
                snappedFromPoints.add(nearestVertex);
                snappedToPoint = nearestVertex;
                // Remembering the vertex makes it snappable, so later calls draw axis guides from
                // it.
                addRecentSnappedPoint(nearestVertex);
            }
        }

        // A vertex snap wins outright and every later stage is skipped.
        if (snappedToPoint != null) {
            return snappedToPoint.toPoint();
        }

        // Builds a line along the face normal at pointOnFace; if it meets the line of sight within
        // SNAP_DISTANCE, the snap lands there, which picks a point straight out from the face.
        if (face != null && pointOnFace != null) {
            List<Vector3d> facePoints = face.getPoints();
            Vector3d normal = GeomUtil.getNormal(facePoints);
            Line3d normalAtPoint = new Line3d(pointOnFace, pointOnFace.add(normal));
            Vector3d normalInto = normalAtPoint.intersection(lineIntoScreen, true, SNAP_DISTANCE);
            if (normalInto != null) {
                snappedFromPoints.add(new Vector3d(pointOnFace));
                snappedToPoint = normalInto;
                return new Point3d(normalInto);
            }
        }

        // Snap to axis-parallel lines through snappable vertices where they cross the screen line
        List<Line3d> axisEdges = new ArrayList<>();
        // canSnap passes only recently snapped vertices and the extra points, so most model
        // vertices produce no guides.
        for (XYZ intersectPoint : ListFunctions.concat(getAllVertices(), additionalPoints)) {
            if (!canSnap(intersectPoint, additionalPoints)) {
                continue;
            }
            for (Line3d edge : getAxisEdgesFromPoint(new Vector3d(intersectPoint))) {
                Line3d intersectLine = new Line3d(edge.getStart(), edge.getEnd());
                Vector3d nearest = intersectLine.intersection(lineIntoScreen, true, SNAP_DISTANCE);
                if (nearest == null) {
                    continue;
                }
                // The 0.01 margin widens the rejection: with maxDistance 10, a candidate 9.995
                // from the camera gives 10.005 >= 10 and is skipped.
                if (maxDistance != null && hasCamera.getCamera().getPosition().subtract(nearest).length() + 0.01 >= maxDistance) {
                    // If this point is too far away
                    continue;
                }
                if (plane != null) {
                    double distanceFromPlane = plane.pointDistance(nearest);
                    if (distanceFromPlane > SNAP_DISTANCE) {
                        // Outside the snap distance.
                        // We're only interested in intersections very close to the plane.
                        continue;
                    }
                }
                // Updating point here makes the edge stage below start from the guide crossing.
                point = new Point3d(nearest);
                // Reaching the same crossing from another vertex adds that vertex as a guide
                // source; a different crossing replaces the sources, so the last accepted crossing
                // wins.
                if (snappedToPoint == null || !snappedToPoint.equalsWithTolerance(nearest)) {
                    // Clear if we're starting again
                    snappedFromPoints.clear();
                    snappedToEdges.clear();
                }
                snappedFromPoints.add(new Vector3d(intersectPoint));
                snappedToPoint = nearest;
                // Kept for the crossing stage below.
                axisEdges.add(edge);
            }
        }

        // One edge might use up multiple points. That results in lots of edges that are the same, so
        // eliminate them here.
        axisEdges = ListFunctions.uniqBy(axisEdges, PointSelector::getCanonicalAxisEdge);

        // Two guides with different directions, such as an x line through one vertex and a y line
        // through another, meet at a point aligned with both; that point is accepted if it lies
        // near the line of sight.
        for (Line3d fromEdge : axisEdges) {
            for (Line3d toEdge : axisEdges) {
                if (fromEdge.getDirection().equalsWithTolerance(toEdge.getDirection())) {
                    //parallel, no intersection
                    continue;
                }
                Vector3d edgeIntersection = fromEdge.intersection(toEdge, true, SNAP_DISTANCE);
                if (edgeIntersection == null) {
                    continue;
                }
                // Projects the crossing onto the line of sight and keeps it only if it lies within
                // SNAP_DISTANCE of what the user is pointing at.
                Vector3d edgeIntersectionOnScreen = nearestPoint(edgeIntersection, lineIntoScreen.getStart(), lineIntoScreen.getEnd());
                if (edgeIntersectionOnScreen.subtract(edgeIntersection).length() >= SNAP_DISTANCE) {
                    continue;
                }

                if (maxDistance != null && hasCamera.getCamera().getPosition().subtract(edgeIntersection).length() + 0.01 >= maxDistance) {
                    // If this point is too far away
                    continue;
                }
                if (plane != null) {
                    double distanceFromPlane = plane.pointDistance(edgeIntersection);
                    if (distanceFromPlane > SNAP_DISTANCE) {
                        // Outside the snap distance.
                        // We're only interested in intersections very close to the plane.
                        continue;
                    }
                }
                point = new Point3d(edgeIntersection);
                if (snappedToPoint == null || !snappedToPoint.equalsWithTolerance(edgeIntersection)) {
                    // Clear if we're starting again
                    snappedFromPoints.clear();
                    snappedToEdges.clear();
                }
                // Each axis edge starts at the vertex it was built from, so the guides run back to
                // both source vertices.
                snappedFromPoints.add(fromEdge.getStart());
                snappedFromPoints.add(toEdge.getStart());
                snappedToPoint = edgeIntersection;
            }
        }

        // The last stage pulls the current point onto the line through any face edge within
        // SNAP_DISTANCE.
        for (Line3d edge : getAllEdges()) {
            Vector3d nearest = nearestPoint(new Vector3d(point), edge.getStart(), edge.getEnd());
            Vector3d diff = nearest.subtract(new Vector3d(point));
            if (diff.length() < SNAP_DISTANCE) {
                // nearestPoint is not clamped, so nearest may lie past the segment ends.
                if (!canSnap(edge.getStart(), additionalPoints) && !canSnap(edge.getEnd(), additionalPoints) && !edge.pointOnLine(nearest, true)) {
                    // Only snap beyond the edge itself when one of its ends is snappable
                    continue;
                }
                point = new Point3d(nearest);
                if (snappedToPoint == null || !snappedToPoint.equalsWithTolerance(nearest)) {
                    // Clear if we're starting again
                    snappedFromPoints.clear();
                    snappedToEdges.clear();
                }
                snappedToEdges.add(edge);
                snappedFromPoints.add(edge.getStart());
                snappedFromPoints.add(edge.getEnd());
                snappedToPoint = nearest;
            }
        }
        // Either the last accepted snap or the caller's point, unchanged.
        return point;
    }

    /**
     * True when the vertex matches, within tolerance, a recently snapped vertex or one of the
     * caller's extra points.
     */
    private boolean canSnap(XYZ vertex, List<? extends XYZ> extraSnapPoints) {
        if (ListFunctions.any(recentSnappedPoints, v -> v.equalsWithTolerance(new Vector3d(vertex)))) {
            return true;
        }
        if (ListFunctions.any(extraSnapPoints, p -> new Vector3d(p).equalsWithTolerance(new Vector3d(vertex)))) {
            return true;
        }
        return false;
    }

    /**
     * Moves the point to the end as the newest, dropping any tolerance-equal copies first; with
     * five stored, adding a sixth new point evicts the oldest.
     */
    private void addRecentSnappedPoint(Vector3d point) {
        recentSnappedPoints = new ArrayList<>(ListFunctions.select(recentSnappedPoints, p -> !p.equalsWithTolerance(point)));
        recentSnappedPoints.remove(point);
        recentSnappedPoints.add(point);
        if (recentSnappedPoints.size() > 5) {
            recentSnappedPoints.removeFirst();
        }
    }

    /**
     * Key for uniqBy: an axis edge is replaced by the whole axis-parallel line it lies on, so x
     * edges built from (2,5,1) and (7,5,1) both map to [0,5,1,1,5,1]. A segment that moves no more
     * than 0.1 along every axis throws.
     */
    private static Object getCanonicalAxisEdge(Line3d axisEdge) {
        Vector3d start = axisEdge.getStart();
        Vector3d end = axisEdge.getEnd();
        if (Math.abs(start.getX() - end.getX()) > 0.1) {
            // Parallel to x axis
            return List.of(0, start.getY(), start.getZ(), 1, start.getY(), start.getZ());
        } else if (Math.abs(start.getY() - end.getY()) > 0.1) {
            // Parallel to y axis
            return List.of(start.getX(), 0, start.getZ(), start.getX(), 1, start.getZ());
        } else if (Math.abs(start.getZ() - end.getZ()) > 0.1) {
            // Parallel to z axis
            return List.of(start.getX(), start.getY(), 0, start.getX(), start.getY(), 1);
        } else {
            throw new IllegalArgumentException("Invalid axis edge: " + axisEdge);
        }
    }

    /**
     * Projects the point to the screen, then unprojects that pixel at depths 0 and 1 to get a near
     * and a far point on the same line of sight.
     */
    private Line3d getLineIntoScreen(Point3d point) {
        Vector3d screen = hasCamera.projectWorldToScreen(point.toVector());
        Vector3d close = hasCamera.projectScreenToWorld(new Vector3d(screen.getX(), screen.getY(), 0));
        Vector3d far = hasCamera.projectScreenToWorld(new Vector3d(screen.getX(), screen.getY(), 1));
        return new Line3d(close, far);
    }

    private Vector3d getNearestVertex(Point3d point) {
        return ListFunctions.minBy(getAllVertices(), v -> {
            Vector3d diff = v.subtract(new Vector3d(point));
            return diff.length();
        });
    }

    /**
     * Vertices shared by several faces appear once per face, and the origin is always appended.
     */
    private List<Vector3d> getAllVertices() {
        List<Vector3d> faceVertices = ListFunctions.flatMap(getFaces(), face -> face.getPoints());
        return ListFunctions.concat(faceVertices, List.of(new Vector3d(0,0,0)));
    }

    /**
     * The modulo adds the closing edge from the last point back to the first, so a face with n
     * points gives n edges.
     */
    private List<Line3d> getAllEdges() {
        List<Line3d> allEdges = new ArrayList<>();
        getFaces().forEach(face -> {
            List<Vector3d> points = face.getPoints();
            int numPoints = points.size();
            for (int i = 0; i < numPoints; i++) {
                Vector3d startPoint = points.get(i);
                Vector3d endPoint = points.get((i + 1) % numPoints);
                allEdges.add(new Line3d(startPoint, endPoint));
            }
        });
        return allEdges;
    }

    /**
     * Visible faces minus those belonging to skipped building items.
     */
    private Set<Face> getFaces() {
        return model.getVisibleFaces()
                .stream()
                .filter(face -> !isInBlockToSkip(face))
                .collect(Collectors.toSet());
    }

    /**
     * Unit segments along +x, +y and +z from the point; getCanonicalAxisEdge depends on each
     * changing exactly one coordinate.
     */
    private List<Line3d> getAxisEdgesFromPoint(Vector3d point) {
        return List.of(
                new Line3d(point, point.add(new Vector3d(1, 0, 0))),
                new Line3d(point, point.add(new Vector3d(0, 1, 0))),
                new Line3d(point, point.add(new Vector3d(0, 0, 1)))
        );
    }

    /**
     * Projects onto the infinite line through the two ends, with t unclamped: for (3,1,0) and the
     * line from (0,0,0) to (1,0,0), t is 3, giving (3,0,0). The ends must differ, since v·v is the
     * divisor.
     */
    private static Vector3d nearestPoint(Vector3d point, Vector3d lineStart, Vector3d lineEnd) {
        Vector3d v = lineEnd.subtract(lineStart);
        double t = v.dot(point.subtract(lineStart)) / v.dot(v);
        return lineStart.add(lineEnd.subtract(lineStart).multiply(t));
    }

    /**
     * Only faces can be skipped; any other selectable returns false.
     */
    private boolean isInBlockToSkip(Selectable item) {
        if (item instanceof Face face) {
            for (Object data : face.getData()) {
                if (data instanceof BuildingItem buildingItem) {
                    if (buildingItemsToSkip.contains(buildingItem)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws the edges the snap landed on as thick black lines, then a dashed guide from the
     * snapped point to each source point, coloured by its axis.
     */
    public void display3d(GL3 gl3, GlRenderer glRenderer) {
        // Draw highlighted edges
        for (Line3d snappedToEdge : snappedToEdges) {
            Vector3d a = snappedToEdge.getStart();
            Vector3d b = snappedToEdge.getEnd();
            // Width is reset to 1 after each draw so later drawing is not affected.
            gl3.glLineWidth(3);
            glRenderer.drawLineStrip(gl3, List.of(a, b), new Vector4d(0, 0, 0, 1));
            gl3.glLineWidth(1);
        }

        // Draw crosshairs guides
        snappedFromPoints
                .forEach(fp -> {
                    if (snappedToPoint != null) {
                        Vector3d a = snappedToPoint;
                        Vector3d b = fp;
                        // The colour comes from the direction from the snap to the source, so
                        // axis-aligned guides show which axis they follow.
                        Vector4d color = getDirectionColor(b.subtract(a));
                        gl3.glLineWidth(2);
                        glRenderer.drawStippleLines(gl3, List.of(a, b), color);
                        gl3.glLineWidth(1);
                    }
                });
    }

    /**
     * In screen space, each source point gets a 6x6 black square; a source that coincides with the
     * snap point is drawn over with an 8x8 black square holding a 6x6 white one, giving an
     * outlined marker.
     */
    public void display2d(GL3 gl3, GlRenderer glRenderer) {
        // Draw selected points
        snappedFromPoints.forEach(snappedFromPoint ->  {
            Vector3d point = hasCamera.projectWorldToScreen(new Vector3d(snappedFromPoint));
            glRenderer.drawQuads(gl3, List.of(
                    new Vector3d(point.getX() - 3, point.getY() - 3, 0),
                    new Vector3d(point.getX() - 3, point.getY() + 3, 0),
                    new Vector3d(point.getX() + 3, point.getY() + 3, 0),
                    new Vector3d(point.getX() + 3, point.getY() - 3, 0)
            ), new Vector4d(0, 0, 0, 1));
            if (snappedToPoint != null && snappedFromPoint.equalsWithTolerance(snappedToPoint)) {
                glRenderer.drawQuads(gl3, List.of(
                        new Vector3d(point.getX() - 4, point.getY() - 4, 0),
                        new Vector3d(point.getX() - 4, point.getY() + 4, 0),
                        new Vector3d(point.getX() + 4, point.getY() + 4, 0),
                        new Vector3d(point.getX() + 4, point.getY() - 4, 0)
                ), new Vector4d(0, 0, 0, 1));
                glRenderer.drawQuads(gl3, List.of(
                        new Vector3d(point.getX() - 3, point.getY() - 3, 0),
                        new Vector3d(point.getX() - 3, point.getY() + 3, 0),
                        new Vector3d(point.getX() + 3, point.getY() + 3, 0),
                        new Vector3d(point.getX() + 3, point.getY() - 3, 0)
                ), new Vector4d(1, 1, 1, 1));
            }
        });
    }

    /**
     * Red for x, green for y, blue for z in either sense; any other direction is black.
     */
    private Vector4d getDirectionColor(Vector3d direction) {
        if (direction.isParallelOrReversedTo(new Vector3d(1, 0, 0))) {
            return new Vector4d(1, 0, 0);
        }
        if (direction.isParallelOrReversedTo(new Vector3d(0, 1, 0))) {
            return new Vector4d(0, 1, 0);
        }
        if (direction.isParallelOrReversedTo(new Vector3d(0, 0, 1))) {
            return new Vector4d(0, 0, 1);
        }
        return new Vector4d(0, 0, 0);
    }
}

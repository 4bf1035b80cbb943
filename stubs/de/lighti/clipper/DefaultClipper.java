// Stand-in for the Clipper library's API: only the members this project calls, doing the work
// with JTS.
package de.lighti.clipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateList;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.geom.util.PolygonExtracter;
import org.locationtech.jts.operation.overlayng.OverlayNG;
import org.locationtech.jts.operation.overlayng.UnaryUnionNG;

/**
 * Subject and clip paths are each unioned, then overlaid on the integer grid. Results are given
 * as Clipper gives them: outer rings counter-clockwise, holes clockwise, no closing point and no
 * duplicate or collinear vertices.
 */
public class DefaultClipper implements Clipper {
    static final PrecisionModel PRECISION = new PrecisionModel(1.0);
    static final GeometryFactory FACTORY = new GeometryFactory(PRECISION);

    private final List<Geometry> subjects = new ArrayList<>();
    private final List<Geometry> clips = new ArrayList<>();

    /**
     * closed is ignored, so an open subject path is filled as a polygon here, whereas Clipper
     * clips an open subject path as a line.
     */
    @Override
    public boolean addPath(Path path, PolyType polyType, boolean closed) {
        // The path's winding is dropped, so where a clockwise and a counter-clockwise path
        // overlap, the overlap stays filled here, while Clipper's NON_ZERO fill would leave it
        // empty.
        Geometry polygon = toPolygon(path);
        if (polygon == null) {
            return false;
        }
        (polyType == PolyType.SUBJECT ? subjects : clips).add(polygon);
        return true;
    }

    /**
     * Rings wound like the largest ring are filled, the others are holes. This is NON_ZERO for
     * the offset output of one simple polygon, which is all the callers pass.
     */
    @Override
    public boolean addPaths(Paths paths, PolyType polyType, boolean closed) {
        // A shrink to nothing gives no paths.
        if (paths.isEmpty()) {
            return false;
        }
        Path largest = Collections.max(paths, (a, b) -> Double.compare(Math.abs(area(a)), Math.abs(area(b))));
        boolean outerCcw = area(largest) > 0;

        List<Geometry> outers = new ArrayList<>();
        List<Geometry> holes = new ArrayList<>();
        for (Path path : paths) {
            Geometry polygon = toPolygon(path);
            if (polygon != null) {
                (area(path) > 0 == outerCcw ? outers : holes).add(polygon);
            }
        }
        if (outers.isEmpty()) {
            return false;
        }

        Geometry filled = OverlayNG.overlay(union(outers), union(holes), OverlayNG.DIFFERENCE, PRECISION);
        (polyType == PolyType.SUBJECT ? subjects : clips).add(filled);
        return true;
    }

    /**
     * subjFillType and clipFillType are ignored and true is always returned, whereas Clipper fills
     * each side by the type it is given.
     */
    @Override
    public boolean execute(ClipType clipType, Paths solution, PolyFillType subjFillType, PolyFillType clipFillType) {
        solution.clear();
        addPolygons(clip(clipType), solution);
        return true;
    }

    @Override
    public boolean execute(ClipType clipType, PolyTree polytree, PolyFillType subjFillType, PolyFillType clipFillType) {
        polytree.childs.clear();
        for (Polygon polygon : clip(clipType)) {
            Path outer = toPath(polygon.getExteriorRing(), true);
            if (outer == null) {
                continue;
            }
            // An island inside a hole becomes another top-level node here, whereas Clipper's
            // PolyTree nests it as a child of that hole.
            PolyNode node = new PolyNode(polytree, outer);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                Path hole = toPath(polygon.getInteriorRingN(i), false);
                if (hole != null) {
                    node.childs.add(new PolyNode(node, hole));
                }
            }
            polytree.childs.add(node);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Polygon> clip(ClipType clipType) {
        int opCode = clipType == ClipType.INTERSECTION ? OverlayNG.INTERSECTION : OverlayNG.DIFFERENCE;
        // Edges that only touch come out as lines; only the polygons are kept.
        return PolygonExtracter.getPolygons(OverlayNG.overlay(union(subjects), union(clips), opCode, PRECISION));
    }

    /**
     * Returns null for a path with fewer than 3 distinct points. Self-touching or crossing rings
     * are repaired, so every lobe counts as filled.
     */
    static Geometry toPolygon(Path path) {
        CoordinateList coordinates = new CoordinateList();
        for (Point.LongPoint point : path) {
            coordinates.add(new Coordinate(point.getX(), point.getY()), false);
        }
        coordinates.closeRing();
        if (coordinates.size() < 4) {
            return null;
        }
        Polygon polygon = FACTORY.createPolygon(coordinates.toCoordinateArray());
        return polygon.isValid() ? polygon : GeometryFixer.fix(polygon);
    }

    static Geometry union(List<Geometry> geometries) {
        return UnaryUnionNG.union(geometries, FACTORY, PRECISION);
    }

    /**
     * Adds each polygon's outer ring, then its holes, as separate paths.
     */
    static void addPolygons(List<Polygon> polygons, Paths solution) {
        for (Polygon polygon : polygons) {
            Path outer = toPath(polygon.getExteriorRing(), true);
            if (outer == null) {
                continue;
            }
            solution.add(outer);
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                Path hole = toPath(polygon.getInteriorRingN(i), false);
                if (hole != null) {
                    solution.add(hole);
                }
            }
        }
    }

    /**
     * Rounds a JTS ring to a path wound as asked, or returns null when no area is left.
     */
    private static Path toPath(LineString ring, boolean ccw) {
        Coordinate[] coordinates = ring.getCoordinates();
        Path path = new Path();
        // The closing point is left out.
        for (int i = 0; i < coordinates.length - 1; i++) {
            path.add(new Point.LongPoint(Math.round(coordinates[i].x), Math.round(coordinates[i].y), 0));
        }

        // A vertex in line with its neighbours (duplicates and spikes included) is removed, until
        // none is left.
        boolean removed;
        do {
            removed = false;
            for (int i = 0; i < path.size() && path.size() >= 3; i++) {
                Point.LongPoint a = path.get((i + path.size() - 1) % path.size());
                Point.LongPoint b = path.get(i);
                Point.LongPoint c = path.get((i + 1) % path.size());
                if ((b.getX() - a.getX()) * (c.getY() - b.getY()) == (b.getY() - a.getY()) * (c.getX() - b.getX())) {
                    path.remove(i--);
                    removed = true;
                }
            }
        } while (removed && path.size() >= 3);

        double area = area(path);
        if (path.size() < 3 || area == 0) {
            return null;
        }
        if (area > 0 != ccw) {
            Collections.reverse(path);
        }
        return path;
    }

    /**
     * Signed area, positive for counter-clockwise rings.
     */
    private static double area(Path path) {
        double area = 0;
        for (int i = 0; i < path.size(); i++) {
            Point.LongPoint a = path.get(i);
            Point.LongPoint b = path.get((i + 1) % path.size());
            area += (double) a.getX() * b.getY() - (double) b.getX() * a.getY();
        }
        return area / 2;
    }
}

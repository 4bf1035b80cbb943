/*
 * Clips and offsets flat polygons lying in 3D by moving them into a horizontal, scaled integer
 * frame where the Clipper library can work on them. Each public method takes the normal of its
 * first polygon and builds a matrix that rotates that plane to horizontal and scales x and y by
 * 100000. It then runs a 2D helper and either maps the results back with the inverse matrix or
 * divides areas by the squared scale. The 2D helpers share the toPath and toVectors conversions.
 * The PolyTree-based helpers pass their results through convertToPolygons, which removes holes by
 * cutting outer rings along hole edges and subtracting again, recursing through difference2d up to
 * a fixed depth.
 */
package com.syneza.modeller.gbxml.geom;

import com.gsl.gwt.shared.XYZ;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.IteratorUtil;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.gwt.shared.util.Pair;

import de.lighti.clipper.ClipperOffset;
import de.lighti.clipper.DefaultClipper;
import de.lighti.clipper.Path;
import de.lighti.clipper.Paths;
import de.lighti.clipper.Point;
import de.lighti.clipper.PolyNode;
import de.lighti.clipper.PolyTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Intersector {
    private static final Logger log = LoggerFactory.getLogger(Intersector.class);

    /**
     * Intersects two polygons in polygon1's plane and returns the pieces in the input's 3D
     * coordinates; polygon2 is effectively projected onto that plane because toPath drops z after
     * the transform.
     */
    public static List<List<Vector3d>> intersect(List<Vector3d> polygon1, List<Vector3d> polygon2) {
        double unitFactor = 100000D;

        Vector3d normal = GeomUtil.getNormal(polygon1);
        Vector3d point = polygon1.get(0);
        // The translation puts polygon1's first point at z = 0, which matches the z = 0 that
        // toVectors gives every result point, so the inverse matrix puts results back on the
        // original plane. The 100000 scale keeps five decimal places when toPath truncates
        // coordinates to longs.
        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal, point)
                        .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<Vector3d> transformed1 = MatrixUtil.transformPoints(polygon1, matrix);
        List<Vector3d> transformed2 = MatrixUtil.transformPoints(polygon2, matrix);

        List<List<Vector3d>> newPolygons = intersect2d(transformed1, transformed2);
        Matrix4d inverseMatrix = matrix.inverse();
        return ListFunctions.map(newPolygons, (polygon) -> MatrixUtil.transformPoints(polygon, inverseMatrix));
    }

    /**
     * Splits two lists of tagged polygons into overlap pieces and leftover pieces, working in the
     * plane of the first polygon of polygons1.
     */
    public static <T> List<IntersectorPolygon<T>> intersectPolygons(List<IntersectorPolygon<T>> polygons1, List<IntersectorPolygon<T>> polygons2) {
        if (polygons1.isEmpty()) {
            // An empty side returns the other list object itself, neither transformed nor split.
            return polygons2;
        }
        if (polygons2.isEmpty()) {
            return polygons1;
        }

        double unitFactor = 100000D;

        Vector3d normal = GeomUtil.getNormal(polygons1.get(0).points);
        Vector3d point = polygons1.get(0).points.get(0);
        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal, point)
                        .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<IntersectorPolygon<T>> transformed1 =
                ListFunctions.map(
                        polygons1,
                        (polygon1) -> new IntersectorPolygon<>(MatrixUtil.transformPoints(polygon1.points, matrix), polygon1.ids));
        List<IntersectorPolygon<T>> transformed2 =
                ListFunctions.map(
                        polygons2,
                        (polygon2) -> new IntersectorPolygon<>(MatrixUtil.transformPoints(polygon2.points, matrix), polygon2.ids));

        List<IntersectorPolygon<T>> newPolygons = intersectPolygons2d(transformed1, transformed2);
        Matrix4d inverseMatrix = matrix.inverse();
        return ListFunctions.map(
                newPolygons,
                (polygon) -> new IntersectorPolygon<>(MatrixUtil.transformPoints(polygon.points, inverseMatrix), polygon.ids));
    }

    /**
     * Find the intersections between two lists of intersector polygons. When two polygons intersect, we return a polygon containing the intersection paired
     * with the union of the ids.
     */
    public static <T> List<IntersectorPolygon<T>> intersectPolygons2d(List<IntersectorPolygon<T>> polygons1, List<IntersectorPolygon<T>> polygons2) {
        List<IntersectorPolygon<T>> intersections = new ArrayList<>();

        for (var polygon1 : polygons1) {
            for (var polygon2 : polygons2) {
                // Every pair is intersected, so n by m inputs cost n times m Clipper runs; one
                // pair can yield several pieces, each tagged with polygon1's ids followed by
                // polygon2's.
                intersect2d(polygon1.points, polygon2.points).forEach((intersection) ->
                        intersections.add(new Intersector.IntersectorPolygon<>(intersection,
                                ListFunctions.concat(polygon1.ids, polygon2.ids))));
            }
        }

        List<List<Vector3d>> intersectionPoints = ListFunctions.map(intersections, IntersectorPolygon::points);

        List<IntersectorPolygon<T>> differences = new ArrayList<>();

        List<IntersectorPolygon<T>> allPolygons = ListFunctions.concat(polygons1, polygons2);

        // Each input then keeps only what no other input and no intersection covers. For example,
        // squares A and B overlapping in C give C with the ids of A and B, plus the rest of A and
        // the rest of B, each with its own ids.
        for (var polygon : allPolygons) {
            List<List<Vector3d>> otherPolygonPoints =
                    ListFunctions.map(
                            ListFunctions.select(allPolygons, (p) -> p != polygon),
                            IntersectorPolygon::points);

            difference2d(
                    polygon.points,
                    ListFunctions.concat(otherPolygonPoints, intersectionPoints),
                    0).forEach(difference ->
                    differences.add(new Intersector.IntersectorPolygon<>(difference, polygon.ids)));
        }

        return ListFunctions.concat(intersections, differences);
    }

    /**
     * Subtracts polygon2 from polygon1
     * @param polygon1 Polygon to subtract from
     * @param polygon2 Polygon to be subtracted
     * @return List of remaining polygons
     */
    public static List<List<Vector3d>> difference(List<Vector3d> polygon1, List<Vector3d> polygon2) {
        double unitFactor = 100000D;

        Vector3d normal = GeomUtil.getNormal(polygon1);
        Vector3d point = polygon1.get(0);
        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal, point)
                .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<Vector3d> transformed1 = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon1, matrix));
        List<Vector3d> transformed2 = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon2, matrix));

        // The clip polygon is grown by one scaled unit inside difference2d, which is 0.00001 in
        // input units; depth 0 starts the hole-removal recursion count.
        List<List<Vector3d>> newPolygons = difference2d(transformed1, List.of(transformed2), 0);
        Matrix4d inverseMatrix = matrix.inverse();
        return ListFunctions.map(newPolygons, (polygon) -> MatrixUtil.transformPoints(polygon, inverseMatrix));
    }

    /**
     * Returns the overlap area in input units, using polygon1's plane; the rotation has no z
     * translation here because area does not depend on z.
     */
    public static double intersectArea(List<? extends XYZ> polygon1, List<? extends XYZ> polygon2) {
        double unitFactor = 100000D;

        Vector3d normal1 = GeomUtil.getNormal(polygon1);

        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal1)
                        .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<Vector3d> transformed1 = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon1, matrix));
        List<Vector3d> transformed2 = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon2, matrix));

        // Disjoint bounding boxes skip Clipper entirely and give 0.
        if (GeomUtil.getBoundingBox(transformed1)
                .intersects2d(GeomUtil.getBoundingBox(transformed2))) {
            List<List<Vector3d>> intersections = intersect2d(transformed1, transformed2);

            // The area is measured in scaled units and divided by 100000 squared, so a 1 by 1
            // overlap measures 1e10 and returns 1.
            return getArea(intersections) / (unitFactor * unitFactor);
        } else {
            return 0;
        }
    }

    /**
     * Returns the area of polygon1 not covered by polygon2, in input units. Unlike intersectArea,
     * there is no bounding-box shortcut, and polygon2 is grown by one scaled unit before it is
     * subtracted.
     */
    public static double differenceArea(List<? extends XYZ> polygon1, List<? extends XYZ> polygon2) {
        double unitFactor = 100000D;

        Vector3d normal1 = GeomUtil.getNormal(polygon1);

        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal1)
                        .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<Vector3d> transformed1 = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon1, matrix));
        List<Vector3d> transformed2 = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon2, matrix));

        List<List<Vector3d>> difference = difference2d(transformed1, List.of(transformed2), 0);

        return getArea(difference) / (unitFactor * unitFactor);
    }

    /**
     * Cuts polygon into pieces along the outlines of the intersecting polygons and returns the
     * pieces in 3D.
     */
    public static List<List<Vector3d>> splitOnIntersections(List<Vector3d> polygon, List<List<Vector3d>> intersectingPolygons) {
        double unitFactor = 100000D;

        Vector3d normal = GeomUtil.getNormal(polygon);
        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal, polygon.get(0))
                        .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<Vector3d> transformedPolygon = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon, matrix));
        List<List<Vector3d>> transformedIntersectingPolygons =
                ListFunctions.map(intersectingPolygons, (p) -> MatrixUtil.transformPoints(p, matrix));

        List<Vector3d> points = ListFunctions.flatMap(transformedIntersectingPolygons, (p) -> p);

        // When the polygon's box misses the combined box of all intersecting points, the input
        // polygon itself is returned, wrapped in a list, without rounding through the integer
        // frame.
        if (GeomUtil.getBoundingBox(transformedPolygon)
                .intersects2d(GeomUtil.getBoundingBox(points))) {
            List<List<Vector3d>> newPolygons = splitOnIntersections2d(transformedPolygon, transformedIntersectingPolygons);
            return MatrixUtil.transformPolygons(newPolygons, matrix.inverse());
        } else {
            return Arrays.asList(polygon);
        }
    }

    /**
     * Offsets the polygon by amount in input units and may return several polygons. The amount is
     * scaled and truncated to int, so 0.5 becomes 50000.
     */
    public static List<List<Vector3d>> growPolygon(List<Vector3d> polygon,  double amount) {
        double unitFactor = 100000D;

        Vector3d normal = GeomUtil.getNormal(polygon);
        Matrix4d matrix =
                MatrixUtil.getHorizontalTransformation(normal, polygon.get(0))
                        .multiply(Matrix4d.scale(unitFactor, unitFactor, 1D));

        List<Vector3d> transformed = GeomUtil.removeDuplicate(MatrixUtil.transformPoints(polygon, matrix));
        List<List<Vector3d>> result = growPolygon2d(transformed, (int) (amount * unitFactor));
        return MatrixUtil.transformPolygons(result, matrix.inverse());
    }

    private static List<List<Vector3d>> growPolygon2d(List<Vector3d> polygon, int amount) {
        Path path = toPath(polygon);
        Paths result = grow(path, amount);
        return ListFunctions.map(result, Intersector::toVectors);
    }

    private static double getArea(List<List<Vector3d>> polygons) {
        return ListFunctions.sum(ListFunctions.map(polygons, GeomUtil::getArea));
    }

    /**
     * Both operands use NON_ZERO fill. The flat Paths result means any hole rings come back as
     * separate entries rather than being cut away as in the PolyTree-based helpers.
     */
    private static List<List<Vector3d>> intersect2d(List<Vector3d> polygon1, List<Vector3d> polygon2) {
        Path subjectPath = toPath(polygon1);
        Path clipPath = toPath(polygon2);

        Paths solution = new Paths();
        de.lighti.clipper.Clipper clipper = new DefaultClipper();

        clipper.addPath(subjectPath, de.lighti.clipper.Clipper.PolyType.SUBJECT, true);
        clipper.addPath(clipPath, de.lighti.clipper.Clipper.PolyType.CLIP, true);

        clipper.execute(
                de.lighti.clipper.Clipper.ClipType.INTERSECTION,
                solution,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO);
        return ListFunctions.map(solution, Intersector::toVectors);
    }

    /**
     * Subtracts a thin band around each intersecting outline from the polygon, so pieces on either
     * side of an outline come out separated by a gap of about 20 scaled units.
     */
    private static List<List<Vector3d>> splitOnIntersections2d(List<Vector3d> polygon, List<List<Vector3d>> intersectingPolygons) {
        PolyTree solution = new PolyTree();
        de.lighti.clipper.Clipper clipper = new DefaultClipper();

        clipper.addPath(toPath(polygon), de.lighti.clipper.Clipper.PolyType.SUBJECT, true);

        for (var intersectingPolygon : intersectingPolygons) {
            for (var edge : getPolygonEdges(intersectingPolygon)) {
                clipper.addPath(toPath(edge), de.lighti.clipper.Clipper.PolyType.CLIP, true);
            }
        }

        clipper.execute(
                de.lighti.clipper.Clipper.ClipType.DIFFERENCE,
                solution,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO);

        return convertToPolygons(solution.getChilds(), 0);
    }

    /**
     * Builds a band along the outline: the outline grown by 10 scaled units minus the outline
     * shrunk by 10, which is 0.0001 input units on each side. A polygon too narrow to survive
     * shrinking leaves the whole grown polygon as the band.
     */
    private static List<List<Vector3d>> getPolygonEdges(List<Vector3d> polygon) {
        Paths up = grow(toPath(polygon), 10);
        Paths down = grow(toPath(polygon), -10);

        PolyTree solution = new PolyTree();
        de.lighti.clipper.Clipper clipper = new DefaultClipper();

        clipper.addPaths(up, de.lighti.clipper.Clipper.PolyType.SUBJECT, true);
        clipper.addPaths(down, de.lighti.clipper.Clipper.PolyType.CLIP, true);

        clipper.execute(
                de.lighti.clipper.Clipper.ClipType.DIFFERENCE,
                solution,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO);

        return convertToPolygons(solution.getChilds(), 0);
    }

    /**
     * Subtracts polygons2 from polygon1
     */
    static List<List<Vector3d>> difference2d(List<Vector3d> polygon1, List<List<Vector3d>> polygons2, int depth) {
        PolyTree solution = new PolyTree();
        de.lighti.clipper.Clipper clipper = new DefaultClipper();

        clipper.addPath(toPath(polygon1), de.lighti.clipper.Clipper.PolyType.SUBJECT, true);

        for (var polygon2 : polygons2) {
            // Growing each clip polygon by one scaled unit with mitered corners makes subject
            // edges that lie exactly on a clip edge fall inside the clip region.
            clipper.addPaths(grow(toPath(polygon2), 1), de.lighti.clipper.Clipper.PolyType.CLIP, true);
        }

        clipper.execute(
                de.lighti.clipper.Clipper.ClipType.DIFFERENCE,
                solution,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO,
                de.lighti.clipper.Clipper.PolyFillType.NON_ZERO);

        // depth is passed on so that the recursion through removeHoles stays bounded.
        return convertToPolygons(solution.getChilds(), depth);
    }

    /**
     * Turns one level of a PolyTree into hole-free polygons. The children of an outer node are its
     * holes, and the children of a hole are islands inside it, which are handled as new outer
     * rings.
     */
    private static List<List<Vector3d>> convertToPolygons(List<PolyNode> polyNodes, int depth) {
        List<List<Vector3d>> polygons = new ArrayList<>();

        for (var polyNode : polyNodes) {
            if (polyNode.isHole()) {
                // Only outer rings are expected at this level; a hole here is logged and dropped,
                // and its region is lost.
                log.warn("PolyNode should not be a hole. Ignoring.");
                continue;
            }

            for (var child : polyNode.getChilds()) {
                polygons.addAll(convertToPolygons(child.getChilds(), depth));
            }

            polygons.addAll(removeHoles(toVectors(polyNode), ListFunctions.map(polyNode.getChilds(), Intersector::toVectors), depth));
        }

        return polygons;
    }

    /**
     * Offsets a closed path by amount scaled units with mitered corners. Positive values grow the
     * path and negative values shrink it, and the result may hold several paths or none.
     */
    private static Paths grow(Path path, int amount) {
        Paths offsetSolution = new Paths();
        ClipperOffset offset = new ClipperOffset();
        offset.addPath(path, de.lighti.clipper.Clipper.JoinType.MITER, de.lighti.clipper.Clipper.EndType.CLOSED_POLYGON);
        offset.execute(offsetSolution, amount);

        return offsetSolution;
    }

    /**
     * Splits the polygon through each hole and subtracts the holes again from every piece. For
     * each hole, its longest edge is chosen from the looped iterable, which includes the closing
     * edge, so each cut runs along one side of a hole.
     */
    private static List<List<Vector3d>> removeHoles(List<Vector3d> polygon, List<List<Vector3d>> holes, int depth) {
        if (holes.isEmpty()) {
            return Arrays.asList(polygon);
        }

        List<Line3d> lines =
                ListFunctions.map(
                        holes,
                        (hole) -> {
                            List<Line3d> holeLines =
                                    ListFunctions.map(
                                            IteratorUtil.getLoopedIterable(hole),
                                            (Pair<Vector3d, Vector3d> pair) -> new Line3d(pair.getA(), pair.getB()));
                            return ListFunctions.maxBy(holeLines, (line) -> line.getEnd().subtract(line.getStart()).length());
                        });

        List<List<Vector3d>> polygons = splitPolygon(polygon, lines);

        // Put a cap on the depth in case all else fails
        if (depth >= 3) {
            // The check comes after the split: depths 0 to 2 may recurse, and a call at depth 3
            // that still finds holes throws, so a chain starting at 0 allows three rounds.
            throw new GeometryException("Maximum depth reached for removeHoles");
        }
        return ListFunctions.flatMap(polygons, (p) -> difference2d(p, holes, depth + 1));
    }

    /**
     * Cuts every current piece by each line in turn. The plane contains the line and the polygon
     * normal, because the direction crossed with the normal lies in the polygon's plane at right
     * angles to the line.
     */
    private static List<List<Vector3d>> splitPolygon(List<Vector3d> initialPolygon, List<Line3d> lines) {
        List<List<Vector3d>> newPolygons = new ArrayList<>(Arrays.asList(initialPolygon));
        Vector3d normal = GeomUtil.getNormal(initialPolygon);

        for (var line : lines) {
            List<List<Vector3d>> nextPolygons = new ArrayList<>();

            for (var polygon : newPolygons) {
                Plane3d plane = new Plane3d(line.getStart(), line.getDirection().cross(normal));
                // Each piece is clipped by the plane and by its flipped copy, and the non-empty
                // results replace it, so k lines give at most 2^k pieces.
                List<Vector3d> polygon1 = Clipper.clipPolygon(polygon, plane);

                plane = plane.flip();
                List<Vector3d> polygon2 = Clipper.clipPolygon(polygon, plane);

                if (!polygon1.isEmpty()) {
                    nextPolygons.add(polygon1);
                }
                if (!polygon2.isEmpty()) {
                    nextPolygons.add(polygon2);
                }
            }

            newPolygons = nextPolygons;
        }

        return newPolygons;
    }

    /**
     * Points get z = 0, the plane that the forward matrix mapped the input onto.
     */
    private static List<Vector3d> toVectors(Path path) {
        List<Vector3d> polygon = new ArrayList<>();

        for (var point : path) {
            polygon.add(new Vector3d(point.getX(), point.getY(), 0D));
        }
        return polygon;
    }

    private static List<Vector3d> toVectors(PolyNode polyNode) {
        return toVectors(polyNode.getPolygon());
    }

    /**
     * Truncates x and y toward zero as longs, so 123456.7 becomes 123456; z is ignored, so points
     * must already lie in the transformed plane.
     */
    private static Path toPath(List<? extends XYZ> polygon) {
        Path path = new Path();
        for (var point : polygon) {
            path.add(new Point.LongPoint((long) point.getX(), (long) point.getY(), 0));
        }
        return path;
    }

    /**
     * A polygon tagged with the ids of the source polygons it came from. intersectPolygons2d
     * concatenates the ids of overlapping pairs, and the extra constructors wrap one id or none.
     */
    public record IntersectorPolygon<T>(List<Vector3d> points, List <? extends T> ids) {
        public IntersectorPolygon(List<Vector3d> points, T id) {
            this(points, List.of(id));
        }

        public IntersectorPolygon(List<Vector3d> points) {
            this(points, Collections.emptyList());
        }
    }

}

/*
 * Cuts polygons against a plane and closes the cut. Each polygon's edges are clipped one by one,
 * and their surviving endpoints form the clipped polygon. Separately, the points where the edges
 * cross the plane are paired into segments, and joinLines chains those segments into closed cap
 * polygons. clipPolygons returns one entry per input, which may be empty, followed by the caps.
 */
package com.syneza.modeller.gbxml.geom;

import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.IteratorUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class Clipper {
    public static List<List<Vector3d>> clipPolygons(List<List<Vector3d>> polygons, Plane3d plane) {
        List<List<Vector3d>> clippedPolygons = new ArrayList<>();
        for (List<Vector3d> polygon : polygons) {
            clippedPolygons.add(clipPolygon(polygon, plane));
        }

        clippedPolygons.addAll(getIntersections(polygons, plane));

        return clippedPolygons;
    }

    public static List<Vector3d> clipPolygon(List<Vector3d> polygon, Plane3d plane) {
        List<Vector3d> clipped = new ArrayList<>();
        IteratorUtil.getLoopedIterable(polygon).forEach(pair -> {
            Vector3d start = pair.getA();
            Vector3d end = pair.getB();
            Line3d line = new Line3d(start, end);

            // Only edges for which clip returns false contribute, and each adds the line's start
            // and end as left by that call.
            if (!line.clip(plane)) {
                clipped.add(line.getStart());
                clipped.add(line.getEnd());
            }
        });

        // Consecutive edges share a vertex, so points arrive twice. Fewer than three distinct
        // points cannot form a polygon, and give an empty list.
        List<Vector3d> unique = GeomUtil.removeDuplicate(clipped);
        if (unique.size() < 3) {
            return new ArrayList<>();
        }
        return unique;
    }

    private static List<List<Vector3d>> getIntersections(Collection<List<Vector3d>> polygons, Plane3d plane) {
        List<Line3d> intersectionLines = new ArrayList<>();
        for (List<Vector3d> polygon : polygons) {
            List<Vector3d> intersectionPoints = new ArrayList<>();
            IteratorUtil.getLoopedIterable(polygon).forEach(pair -> {
                Vector3d startPoint = pair.getA();
                Vector3d endPoint = pair.getB();
                Line3d line = new Line3d(startPoint, endPoint);

                boolean startSide = plane.onNormalSide(startPoint);
                boolean endSide = plane.onNormalSide(endPoint);

                // Only an edge whose endpoints lie on opposite sides of the plane crosses it, and
                // a null intersection is skipped.
                if (startSide != endSide) {
                    Vector3d intersectionPoint = line.intersect(plane);
                    if (intersectionPoint != null) {
                        intersectionPoints.add(intersectionPoint);
                    }
                }
            });

            // Crossings are sorted along the cut and paired in twos, each pair spanning the inside;
            // a polygon with fewer than two crossings adds no segment.
            Vector3d direction = plane.getNormal().cross(GeomUtil.getNormal(polygon));
            // The cross product of the two normals lies in both planes, so sorting by its dot
            // product orders the points along the cut. Example: crossings at positions 1, 2, 5 and
            // 7 give the segments 1–2 and 5–7, and a fifth, unpaired point would be ignored.
            intersectionPoints.sort(Comparator.comparingDouble(point -> point.dot(direction)));
            for (int i = 0; i < intersectionPoints.size() - 1; i += 2) {
                Vector3d from = intersectionPoints.get(i);
                Vector3d to = intersectionPoints.get(i + 1);
                intersectionLines.add(new Line3d(from, to));
            }
        }

        return joinLines(intersectionLines);
    }

    private static List<List<Vector3d>> joinLines(List<Line3d> lines) {
        List<List<Vector3d>> polygons = new ArrayList<>();
        while (!lines.isEmpty()) {
            // Consumes the input list: each chain starts from the last remaining segment and grows
            // from its tail until no segment touches it.
            Line3d initialLine = lines.remove(lines.size() - 1);
            List<Vector3d> polygon = new ArrayList<>();
            polygon.add(initialLine.getStart());
            polygon.add(initialLine.getEnd());

            while (!lines.isEmpty()) {
                Vector3d nextPoint = removeConnectedLine(polygon.get(polygon.size() - 1), lines);
                if (nextPoint == null) {
                    break;
                }
                polygon.add(nextPoint);
            }

            // Only a chain that returns to its first point is kept. Example: from CA the chain is
            // C, A, then AB adds B and BC adds C again. The repeat is dropped, leaving C, A, B,
            // and an open chain is discarded.
            if (polygon.size() >= 3 && polygon.get(0).equalsWithTolerance(polygon.get(polygon.size() - 1))) {
                polygon.remove(polygon.size() - 1); // remove last duplicate
                polygons.add(polygon);
            }
        }

        return polygons;
    }

    private static Vector3d removeConnectedLine(Vector3d point, List<Line3d> lines) {
        for (Line3d line : lines) {
            if (point.equalsWithTolerance(line.getStart())) {
                // Returning right after the removal leaves the for-each loop before it iterates
                // the changed list.
                lines.remove(line);
                return line.getEnd();
            } else if (point.equalsWithTolerance(line.getEnd())) {
                lines.remove(line);
                return line.getStart();
            }
        }

        return null;
    }
}

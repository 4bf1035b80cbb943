package com.syneza.modeller.geom;

import com.syneza.modeller.gbxml.geom.MatrixUtil;
import com.syneza.modeller.model.PositionMap2d;
import com.syneza.modeller.model.building.Line;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LineToPolygonFiller {

    /**
     * Returns closed loops of lines that lie on a plane through line and one of the lines sharing
     * an endpoint with it. Only loops that use line as an edge, in either direction, are kept. The
     * result is empty when line touches no other line.
     */
    public List<List<Vector3d>> findPolygons(List<Line> lines, Line line) {
        List<List<Vector3d>> allPolygons = new ArrayList<>();
        Set<Object>          normals     = new HashSet<>();
        // Filter out the lines connected to the provided line.
        List<Line> connectedLines = getConnectedLines(lines, line);
        // Get all the normals of the connected lines to the first line.


        for (Line connectedLine : connectedLines) {
            Vector3d normal = getNormal(connectedLine, line);
            Plane3d  plane  = new Plane3d(line.getTransformedStart(), normal);
            
            // Skip if we've already done this normal.
            if (normals.contains(getCanonicalNormal(normal))) {
                continue;
            }
            // The key is recorded before the length check, so a short normal also causes later
            // normals with the same key to be skipped.
            normals.add(getCanonicalNormal(normal));
            // Skip if the normal is too small.
            if (normal.length() < 0.9) {
                continue;
            }
          
            //Filter out the lines that are on this plane and transform them to the plane's coordinates.
            List<Line>   planeLines         = getLinesOnPlane(plane, lines);
            
            Matrix4d     matrix             = MatrixUtil.getHorizontalTransformation(plane.getNormal(), plane.getPoint());
            List<Line>   transformedLines   = transformLines(planeLines, matrix);

            // The z coordinate is dropped here; polygons are rebuilt from the 2d edge end points.
            List<LoopFinder.Edge<Line>>   edges              = getEdges(transformedLines);
            List<List<LoopFinder.Edge<Line>>> loops              = LoopFinder.findLoops(edges);
            for (List<LoopFinder.Edge<Line>> loop : loops) {
                List<Vector3d> polygon = ListFunctions.map(loop,(edge) -> toVector3d(edge.end()));
                // Transform back to the original coordinates.
                polygon = transformPolygon(polygon, matrix.inverse());
                // Other loops on the same plane that do not use line as an edge are dropped.
                if (containsLine(polygon, line)) {
                    allPolygons.add(polygon);
                }
            }
        }
        return allPolygons;
    }

    /**
     * Check if the list of points forms a loop that contains the line
     */
    static private boolean containsLine(List<Vector3d> polygon, Line line) {
        // The modulo pairs the last point with the first, closing the loop. An empty polygon
        // returns false.
        for (int i = 0; i < polygon.size(); i++) {
            Vector3d start = polygon.get(i);
            Vector3d end   = polygon.get((i + 1) % polygon.size());
            if (line.getTransformedStart().equalsWithTolerance(start) && line.getTransformedEnd().equalsWithTolerance(end)) {
                return true;
            }
            if (line.getTransformedStart().equalsWithTolerance(end) && line.getTransformedEnd().equalsWithTolerance(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets a canonical normal so we avoid duplicate normals from flipping the sign.
     */
    static private Object getCanonicalNormal(Vector3d normal) {
        // A normal is negated when its first component of size 0.005 or more is negative. Example:
        // (0,0,1) is left as is and (0,0,-1) becomes (0,0,1), so both map to the key [0,0,100].
        double first = Math.abs(normal.getX()) >= 0.005 ? normal.getX() : Math.abs(normal.getY()) >= 0.005 ? normal.getY() : normal.getZ();
        if(first < 0){
            normal = normal.multiply(-1);
        }
        // Components are scaled by 100 and rounded, so directions that round to the same
        // hundredths share a key.
        return List.of((int)Math.round(normal.getX() * 100), (int)Math.round(normal.getY() * 100), (int)Math.round(normal.getZ() * 100));
    }

    private List<List<Vector3d>> transformPolygons(List<List<Vector3d>> polygons, Matrix4d transform) {
        return ListFunctions.map(polygons, p -> transformPolygon(p, transform));
    }

    private List<Vector3d> transformPolygon(List<Vector3d> polygon, Matrix4d transform) {
        return ListFunctions.map(polygon, transform::transform3d);
    }

    private List<Line> transformLines(List<Line> lines, Matrix4d transform) {
        return ListFunctions.map(lines, line -> {
            Vector3d start = transform.transform3d(line.getTransformedStart());
            Vector3d end   = transform.transform3d(line.getTransformedEnd());
            Line     transformedLine = new Line();
            transformedLine.setStart(start);
            transformedLine.setEnd(end);
            return transformedLine;
        });
    }

    private List<Line> getLinesOnPlane(Plane3d plane, List<Line> lines) {
        return ListFunctions.select(lines, (line) -> {
            // Both endpoints must be within 0.001 of the plane for a line to be kept.
            if (plane.pointDistance(line.getTransformedStart()) > 0.001) {
                return false;
            }
            if (plane.pointDistance(line.getTransformedEnd()) > 0.001) {
                return false;
            }
            return true;
        });
    }

    private Vector3d getNormal(Line line1, Line line2) {
        Vector3d p1 = line1.getTransformedStart();
        Vector3d p2 = line1.getTransformedEnd();
        Vector3d p3;
        Vector3d q1 = line2.getTransformedStart();
        Vector3d q2 = line2.getTransformedEnd();
        // The third point is the end of line2 that line1 does not share. If q1 matches neither end
        // of line1, q1 is used.
        if (q1.equalsWithTolerance(p1) || q1.equalsWithTolerance(p2)) {
            p3 = q2;
        } else {
            p3 = q1;
        }
        return GeomUtil.getNormal(List.of(p1, p2, p3));
    }

    private List<Line> getConnectedLines(List<Line> lines, Line line) {
        return ListFunctions.select(lines, (l) -> {
            // This is an identity check, so only the same Line object is excluded. A separate Line
            // with the same ends is kept.
            if (l != line) {
                if (l.getTransformedStart().equalsWithTolerance(line.getTransformedStart())) {
                    return true;
                }
                if (l.getTransformedStart().equalsWithTolerance(line.getTransformedEnd())) {
                    return true;
                }
                if (l.getTransformedEnd().equalsWithTolerance(line.getTransformedStart())) {
                    return true;
                }
                if (l.getTransformedEnd().equalsWithTolerance(line.getTransformedEnd())) {
                    return true;
                }
            }
            return false;
        });
    }
    private List<LoopFinder.Edge<Line>> getEdges(List<Line> lines) {
        PositionMap2d<Vector2d> map = new PositionMap2d<>();
        List<LoopFinder.Edge<Line>>       list = new ArrayList<>();
        for (Line line : lines) {
            Vector2d from  = toVector2d(line.getTransformedStart());
            Vector2d to    = toVector2d(line.getTransformedEnd());
            // Positions the map treats as equal share one Vector2d instance. LoopFinder joins
            // edges with ==, so without this sharing no two edges would connect.
            Vector2d sharedFrom = map.computeIfAbsent(from, k -> from);
            Vector2d sharedTo   = map.computeIfAbsent(to, k -> to);
            list.add(new LoopFinder.Edge<>(sharedFrom, sharedTo, line));
        }
        return list;
    }
    /**
     * Converts a Vector3d to a Vector2d by dropping the z coordinate.
     * @param v Vector3d
     * @return Vector2d
     */
    private static Vector2d toVector2d(Vector3d v) {
        return new Vector2d(v.getX(), v.getY());
    }
    /**
     * Converts a Vector2d to a Vector3d by adding a z coordinate of 0.
     */
    private static Vector3d toVector3d(Vector2d v) {
        return new Vector3d(v.getX(), v.getY(), 0);
    }
}

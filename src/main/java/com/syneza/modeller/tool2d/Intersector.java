/*
 * Splits plan walls and lines at the points where they meet. The block-wide pass indexes every
 * wall in a JTS STR-tree by its bounding box and collects, for each wall, the points where it
 * touches or crosses another. It then splits each wall at those points and collapses equal
 * vertices and walls. Other entry points intersect one wall with a block's walls, or one line with
 * existing lines, and split both sides at the shared points. The intersection points include
 * endpoints that lie on the other segment as well as the crossing point of the two lines.
 */
package com.syneza.modeller.tool2d;

import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.strtree.STRtree;

public class Intersector
{
    public static void intersectWalls(Block block)
    {
        List<Wall> interiorWalls = block.getInteriorWalls();
        List<Wall> exteriorWalls = block.getExteriorWalls();

        // Interior and exterior walls are tested together, so a meeting between the two kinds
        // splits walls on both sides.
        Map<Wall, List<Vector2d>> intersections = intersectWalls(ListFunctions.concat(interiorWalls, exteriorWalls));
        block.setInteriorWalls(ListFunctions.flatMap(interiorWalls, wall -> Wall.splitWall(wall, intersections.getOrDefault(wall, Collections.emptyList()))));
        block.setExteriorWalls(ListFunctions.flatMap(exteriorWalls, wall -> Wall.splitWall(wall, intersections.getOrDefault(wall, Collections.emptyList()))));

        // This runs after both wall lists have been replaced, so the collapse works on the split
        // walls.
        block.collapseEqualVertices();
        block.collapseEqualWalls();
    }

    public static Map<Wall, List<Vector2d>> intersectWalls(List<Wall> walls)
    {
        Map<Wall, List<Vector2d>> intersections = new HashMap<>();
        // JTS builds an STRtree on its first query and refuses inserts after that, so every wall
        // is inserted before any query runs.
        STRtree rtree = new STRtree();

        // Insert all walls into the STRtree
        for (Wall wall : walls)
        {
            Envelope envelope = wallToEnvelope(wall);
            rtree.insert(envelope, wall);
        }

        for (Wall wall : walls)
        {
            Envelope searchEnv = wallToEnvelope(wall);
            // The query returns every wall whose box overlaps this one, including the wall itself,
            // which is skipped below.
            List<Wall> potentialIntersectingWalls = rtree.query(searchEnv);

            for (Wall potentialWall : potentialIntersectingWalls)
            {
                if (potentialWall == wall)
                    continue;

                // Each overlapping pair is visited once from each side, and both walls get the
                // points each time, so a wall's list can hold the same point more than once.
                for (Vector2d point : intersect(wall, potentialWall))
                {
                    intersections.computeIfAbsent(wall, k -> new ArrayList<>()).add(point);
                    intersections.computeIfAbsent(potentialWall, k -> new ArrayList<>()).add(point);
                }
            }
        }

        return intersections;
    }

    private static Envelope wallToEnvelope(Wall wall)
    {
        double minX = Math.min(wall.getStartPosition().getX(), wall.getEndPosition().getX());
        double minY = Math.min(wall.getStartPosition().getY(), wall.getEndPosition().getY());
        double maxX = Math.max(wall.getStartPosition().getX(), wall.getEndPosition().getX());
        double maxY = Math.max(wall.getStartPosition().getY(), wall.getEndPosition().getY());

        // JTS's Envelope takes the x bounds first and then the y bounds. A horizontal or vertical
        // wall gives a box with zero height or zero width.
        return new Envelope(minX, maxX, minY, maxY);
    }

    /**
     * Splits the block's walls where they meet the given wall, splits that wall at every point
     * found, and adds its pieces to the interior list, which it also returns.
     */
    public static List<Wall> intersectWalls(Block block, Wall wall)
    {
        List<Vector2d> intersections = new ArrayList<>();

        // One intersections list is shared by both calls, so the new wall is split at points found
        // on exterior and interior walls together.
        List<Wall> newExteriorWalls = intersectWalls(Set.of(wall), block.getExteriorWalls(), intersections);
        List<Wall> newInteriorWalls = intersectWalls(Set.of(wall), block.getInteriorWalls(), intersections);
        List<Wall> wallSplit = Wall.splitWall(wall, intersections);
        newInteriorWalls.addAll(wallSplit);

        block.setExteriorWalls(newExteriorWalls);
        block.setInteriorWalls(newInteriorWalls);

        return wallSplit;
    }

    private static List<Wall> intersectWalls(Set<Wall> walls, Collection<Wall> existingWalls, List<Vector2d> intersections)
    {
        List<Wall> newWalls = new ArrayList<>();

        for (Wall existingWall : existingWalls)
        {
            for (Wall wall : walls)
            {
                // An existing wall that is in the set is skipped, so it is left out of the
                // returned list.
                if (walls.contains(existingWall))
                    continue;

                List<Vector2d> wallIntersections = intersect(wall, existingWall);
                intersections.addAll(wallIntersections);
                // With the single-wall sets passed in here, each existing wall adds the result of
                // exactly one splitWall call.
                newWalls.addAll(Wall.splitWall(existingWall, wallIntersections));
            }
        }

        return newWalls;
    }

    private static List<Vector2d> intersect(Wall wall1, Wall wall2)
    {
        List<Vector2d> intersections = new ArrayList<>();

        // The endpoint checks record touches where one wall ends on the other. The same point can
        // then be added again by the crossing test below.
        if (onWall(wall2, wall1.getStartPosition()))
        {
            intersections.add(wall1.getStartPosition());
        }
        if (onWall(wall2, wall1.getEndPosition()))
        {
            intersections.add(wall1.getEndPosition());
        }
        if (onWall(wall1, wall2.getStartPosition()))
        {
            intersections.add(wall2.getStartPosition());
        }
        if (onWall(wall1, wall2.getEndPosition()))
        {
            intersections.add(wall2.getEndPosition());
        }

        Line3d line1 = new Line3d(new Vector3d(wall1.getStartPosition()), new Vector3d(wall1.getEndPosition()));
        Line3d line2 = new Line3d(new Vector3d(wall2.getStartPosition()), new Vector3d(wall2.getEndPosition()));
        Vector3d intersection = line1.intersection2d(line2);

        if (intersection != null)
        {
            intersections.add(new Vector2d(intersection.getX(), intersection.getY()));
        }

        return intersections;
    }

    private static boolean onWall(Wall wall, Vector2d point)
    {
        Vector2d a = wall.getEndPosition().subtract(wall.getStartPosition());
        Vector2d b = point.subtract(wall.getStartPosition());
        // The point counts when its offset from the start is parallel to the wall and shorter than
        // the wall. For a wall from (0,0) to (4,0), the point (2,0) passes, but (4,0) fails
        // because 4 < 4 is false.
        return a.isParallelTo(b) && b.length() < a.length();
    }

    /**
     * Returns the existing lines, apart from the given one, split where they meet it, followed by
     * the given line split at all of those points together.
     */
    public static List<Line> intersectLines(List<Line> existingLines, Line line)
    {
        List<Line> newLines = new ArrayList<>();
        List<Vector3d> intersections = new ArrayList<>();

        for (Line other : existingLines)
        {
            if (other == line)
                continue;

            List<Vector3d> lineIntersections = intersect(line, other);
            intersections.addAll(lineIntersections);
            newLines.addAll(Line.splitLine(other, lineIntersections));
        }

        newLines.addAll(Line.splitLine(line, intersections));

        return newLines;
    }

    private static List<Vector3d> intersect(Line line1, Line line2)
    {
        List<Vector3d> intersections = new ArrayList<>();
        // Transformed endpoints are used, so the returned points are in transformed coordinates.
        Line3d line3d1 = new Line3d(line1.getTransformedStart(), line1.getTransformedEnd());
        Line3d line3d2 = new Line3d(line2.getTransformedStart(), line2.getTransformedEnd());

        if (onLine(line3d2, line1.getTransformedStart()))
        {
            intersections.add(line1.getTransformedStart());
        }
        if (onLine(line3d2, line1.getTransformedEnd()))
        {
            intersections.add(line1.getTransformedEnd());
        }
        if (onLine(line3d1, line2.getTransformedStart()))
        {
            intersections.add(line2.getTransformedStart());
        }
        if (onLine(line3d1, line2.getTransformedEnd()))
        {
            intersections.add(line2.getTransformedEnd());
        }

        Vector3d intersection = line3d1.intersection(line3d2, false, Vector3d.TOLERANCE);

        if (intersection != null)
        {
            intersections.add(intersection);
        }

        return intersections;
    }

    private static boolean onLine(Line3d line, Vector3d point)
    {
        // Same test as onWall, applied to 3D vectors.
        Vector3d a = line.getEnd().subtract(line.getStart());
        Vector3d b = point.subtract(line.getStart());
        return a.isParallelTo(b) && b.length() < a.length();
    }
}

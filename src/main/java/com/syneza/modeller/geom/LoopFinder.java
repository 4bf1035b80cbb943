/*
 * Finds closed loops in a 2d graph of edges. Vertices match only when they are the same Vector2d
 * instance, so callers must share one object for each coincident point. findLoops first drops
 * edges that lead to dead ends, then adds a reversed copy of each remaining edge. It then walks
 * from each unused directed edge, always taking the sharpest left turn. A walk is kept as a loop
 * only when its turns add up to about -360 degrees, which is a counterclockwise circuit with y up.
 */
package com.syneza.modeller.geom;

import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds loops of lines in 2d space.
 * Returns the loops that are closed polygons.
 *
 */
public class LoopFinder {

    /**
     * An edge points from start to end. Its data is carried unchanged, and a reversed copy keeps
     * the same data.
     */
    public record Edge<T>(Vector2d start, Vector2d end, T data) {
    }

    /**
     * Find all the closed loops in the lines.
     * @param lines - the lines to find loops in.
     * @return a list of the loops in the lines.
     */
    public static <T> List<List<Edge<T>>> findLoops(List<Edge<T>> lines) {
        // Pruning runs before the edges are reversed, so the degree counts see each input edge
        // only once at each end.
        List<Edge<T>> connectedLines  = removeDisconnectedLines(lines);
        // With both directions present, a segment shared by two neighbouring loops can be walked
        // once for each of them.
        List<Edge<T>> reversedLines   = addReversedLines(connectedLines);
        // The set keeps the originals first in iteration order and collapses edges that are equal
        // as records.
        return generateSpaces(new LinkedHashSet<>(reversedLines));
    }

    private static <T> List<Edge<T>> addReversedLines(List<Edge<T>> lines) {
        return ListFunctions.concat(
                lines,
                ListFunctions.map(lines, line -> new Edge<>(line.end, line.start, line.data))
        );
    }

    /**
     * Find all the closed loops in the lines.
     */
    private static <T> List<List<Edge<T>>> generateSpaces(Set<Edge<T>> connectedLines) {
        List<List<Edge<T>>> spaces = new ArrayList<>();

        Set<Edge<T>>       visited       = new HashSet<>();
        Map<Edge<T>, Set<Edge<T>>> connections = getConnectedLines(connectedLines);
        // Each directed edge starts at most one walk, since the edges of every walk are marked
        // visited. This holds even when the walk is abandoned.
        for (Edge<T> startingEdge : new ArrayList<>(connectedLines)) {
            Edge<T>     currentEdge  = startingEdge;
            List<Edge<T>> space        = new ArrayList<>(List.of(currentEdge));
            double           totalAngle   = 0;
            if (visited.contains(currentEdge)) {
                continue;
            }
            Vector2d origin = currentEdge.start();
            visited.add(currentEdge);
            while (currentEdge.end() != origin) {
                Edge<T> nextLine        = null;
                double     nextAngle       = Double.POSITIVE_INFINITY;
                for (Edge<T> possibleNext : connections.getOrDefault(currentEdge, Collections.emptySet())) {
                    if (currentEdge.end() != possibleNext.start()) {
                        continue;
                    }
                    // This rules out turning straight back along the reverse of the current edge.
                    if (currentEdge.start() == possibleNext.end()) {
                        continue;
                    }
                    // With the heading difference taken as current minus next, a left turn scores
                    // negative. For example, heading 0° then 90° gives -90, while a right turn to
                    // -90° gives +90. So the minimum is the leftmost turn.
                    double angle = getAngle(currentEdge, possibleNext);
                    if (angle < nextAngle) {
                        nextAngle = angle;
                        nextLine = possibleNext;
                    }
                }
                // The walk stops at a dead end or on reaching an already used edge. The partial
                // walk is discarded, but its edges stay marked visited.
                if (nextLine == null || visited.contains(nextLine)) {
                    break;
                }
                currentEdge = nextLine;
                totalAngle += nextAngle;
                space.add(currentEdge);
                visited.add(currentEdge);
                if (currentEdge.end() == origin) {
                    // Adding the closing turn back into the starting edge means every corner is
                    // counted. For example, a counterclockwise unit square has four turns of -90,
                    // totalling -360, and is kept. A clockwise circuit totals +360 and is dropped.
                    totalAngle += getAngle(currentEdge, startingEdge);
                    if (Math.abs(totalAngle + 360) < 1.0) {
                        spaces.add(space);
                    }
                }
            }
        }
        return spaces;
    }

    /**
     * Get connected lines in the directional direction.
     */
    private static <T> Map<Edge<T>, Set<Edge<T>>> getConnectedLines(Collection<Edge<T>> edges) {
        // Successors are the other edges whose start is the same vertex instance as this edge's
        // end. This check compares every pair, so the cost is quadratic in the number of edges.
        Map<Edge<T>, Set<Edge<T>>> connectedLines = new HashMap<>();
        for (Edge<T> edge1 : edges) {
            List<Edge<T>> neighbours = ListFunctions.select(edges, (edge2) -> edge1 != edge2 && edge1.end == edge2.start);
            connectedLines.put(edge1, new LinkedHashSet<>(neighbours));
        }
        return connectedLines;
    }

    /**
     * Get lines that are connected, allowing connections in either direction, needed to find lines that are disconnected.
     */
    private static <T> Map<Edge<T>, Set<Edge<T>>> getBiDirectionalConnectedLines(Collection<Edge<T>> edges) {
        // Here any shared endpoint counts, in either direction. This lets pruning spread from a
        // removed edge to every edge that touches it.
        Map<Edge<T>, Set<Edge<T>>> connectedLines = new HashMap<>();
        for (Edge<T> edge1 : edges) {
            List<Edge<T>> neighbours = ListFunctions.select(edges, (edge2) ->edge1 != edge2 && isConnected(edge1, edge2));
            connectedLines.put(edge1, new LinkedHashSet<>(neighbours));
        }
        return connectedLines;
    }

    private static <T> boolean isConnected(Edge<T> edge1, Edge<T> edge2) {
        return edge1.end() == edge2.start() || edge1.start() == edge2.end() || edge1.start() == edge2.start() || edge1.end() == edge2.end();
    }

    /**
     * Remove disconnected lines from the list of lines.
     */

    static <T> List<Edge<T>> removeDisconnectedLines(List<Edge<T>> lines) {
        if (lines.isEmpty()) {
            return lines;
        }

        Map<Edge<T>, Set<Edge<T>>> connections = getBiDirectionalConnectedLines(lines);
        Set<Vector2d> deadVertexes = new HashSet<>();
        // The counts give each vertex's degree. A vertex with a count of 1 is the loose end of a
        // chain.
        Map<Vector2d, Integer> counts = new HashMap<>();
        for (Edge<T> edge : lines) {
            counts.merge(edge.start(), 1, Integer::sum);
            counts.merge(edge.end(), 1, Integer::sum);
        }
        counts.forEach((k, v) -> {
            if (v == 1) {
                deadVertexes.add(k);
            }
        });
        Set<Edge<T>> deadEdges = new HashSet<>();
        for (Edge<T> edge : lines) {
            if (!deadVertexes.contains(edge.start()) && !deadVertexes.contains(edge.end())) {
                continue;
            }
            deadEdges.add(edge);
        }

        Set<Edge<T>> visited = new HashSet<>();
        // Use a list queue so we don't recursively remove lines.
        List<Edge<T>> queue = new ArrayList<>();
        queue.addAll(deadEdges);
        while (!queue.isEmpty()) {
            // The queue is used as a stack, so the most recently queued edge is handled first.
            Edge<T> p = queue.remove(queue.size() - 1);
            if (visited.contains(p)) {
                continue;
            }
            // An edge with no dead end yet stays unvisited, so a later neighbour removal re-queues it.
            if (!deadVertexes.contains(p.start()) && !deadVertexes.contains(p.end())) {
                continue;
            }
            visited.add(p);
            deadEdges.add(p);
            // Removing an edge lowers the degree at both of its ends. For example, a triangle with
            // an extra tail edge C-D first marks D as dead. Removing C-D drops C from 3 to 2, so
            // the triangle survives. A plain chain A-B-C instead loses B once A-B is gone.
            counts.compute(p.start(), (k, v) -> v - 1);
            counts.compute(p.end(), (k, v) -> v - 1);
            if (counts.get(p.start()) == 1) {
                deadVertexes.add(p.start());
            }
            if (counts.get(p.end()) == 1) {
                deadVertexes.add(p.end());
            }
            // The neighbours are requeued because removing this edge may have left one of them
            // with a new dead end.
            queue.addAll(connections.get(p));
        }
        // If we don't have a disconnected edge we have a valid loop
        List<Edge<T>> newLines = new ArrayList<>(lines);
        // removeAll uses record equality, so any input edge equal to a dead edge is removed as
        // well.
        newLines.removeAll(deadEdges);
        return newLines;
    }

    /**
     * Get the angle between two lines.
     */
    static <T> double getAngle(Edge<T> l1, Edge<T> l2) {
        // atan2 gives each edge's heading in radians, in the range (-π, π].
        double angle1 = Math.atan2(l1.end().getY() - l1.start().getY(), l1.end().getX() - l1.start().getX());
        double angle2 = Math.atan2(l2.end().getY() - l2.start().getY(), l2.end().getX() - l2.start().getX());
        double ang = angle1 - angle2;
        // Wrap into the range (-180, 180]
        ang = Math.toDegrees(ang);
        // This wraps the difference into (-180, 180]. For example, 170 - (-170) = 340, which
        // becomes -20.
        if (ang > 180) {
            ang -= 360;
        }
        if (ang <= -180) {
            ang += 360;
        }
        return ang;
    }

}

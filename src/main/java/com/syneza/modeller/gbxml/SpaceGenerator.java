/*
 * Turns a block's walls into LoopFinder edges and returns what LoopFinder.findLoops makes of them.
 * A wall of length 0.001 or less becomes no edge. Instead, its start point is replaced by its end
 * point in every remaining edge, so that the neighbouring walls meet at one point.
 */
package com.syneza.modeller.gbxml;

import com.syneza.modeller.geom.LoopFinder;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpaceGenerator {
    public List<List<LoopFinder.Edge<Wall>>> generateSpaces(Block block) {
        // Runs before any wall is read, so the edges are built from the block as this call leaves
        // it.
        block.collapseEqualVertices();
        List<LoopFinder.Edge<Wall>> walls = getWalls(block);

        return LoopFinder.findLoops(walls);
    }

    private List<LoopFinder.Edge<Wall>> getWalls(Block block) {
        List<LoopFinder.Edge<Wall>> walls = new ArrayList<>();
        // Zero-length walls are dropped; their start vertex is remapped to their end vertex
        Map<Vector2d, Vector2d> removedWalls = new HashMap<>();

        block.getInteriorWalls().forEach(wall -> {
            // Example: a wall from (0,0) to (0,0.0005) is 0.0005 long and is dropped, and an edge
            // ending at (0,0) is later moved to end at (0,0.0005).
            if (wallLength(wall) > 0.001) {
                walls.add(new LoopFinder.Edge<>(wall.getStartPosition(), wall.getEndPosition(), wall));
            } else {
                removedWalls.put(wall.getStartPosition(), wall.getEndPosition());
            }
        });

        block.getExteriorWalls().forEach(wall -> {
            if (wallLength(wall) > 0.001) {
                walls.add(new LoopFinder.Edge<>(wall.getStartPosition(), wall.getEndPosition(), wall));
            } else {
                removedWalls.put(wall.getStartPosition(), wall.getEndPosition());
            }
        });

        // Remapping waits until both wall lists are scanned, so short exterior walls also redirect
        // interior edges.
        return ListFunctions.map(walls, edge -> {
            return new LoopFinder.Edge<>(
                removedWalls.getOrDefault(edge.start(), edge.start()),
                removedWalls.getOrDefault(edge.end(), edge.end()),
                edge.data()
            );
        });
    }

    private static double wallLength(Wall wall) {
        return wall.getStartPosition().subtract(wall.getEndPosition()).length();
    }
}

/*
 * Spatial index from axis-aligned bounding boxes to values, used to find values whose boxes
 * overlap a query box without testing every entry. It wraps a root OctreeNode that covers a cube
 * around the given extent, and adds and queries start from that root. The static helper finds
 * overlapping pairs across two item lists: it indexes the polygons of the first list, then queries
 * with the polygons of the second.
 */
package com.syneza.modeller.model;

import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.Function;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Octree<T> {
    private OctreeNode<T> root;

    public Octree() {
        // Default extent of a million each way from the origin, used by the position maps whose
        // extent is unknown in advance. Boxes outside it are still kept, in the outermost nodes.
        this(-1e6, -1e6, -1e6, 1e6, 1e6, 1e6);
    }

    public Octree(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // The root is a cube whose side is the largest of the three extents, centred on the middle
        // of the range. For example, extents 0..10, 0..4 and 0..2 give side 10 centred at (5, 2,
        // 1). Starting at zero means reversed ranges cannot give a negative side.
        double size = 0;
        size = Math.max(size, maxX - minX);
        size = Math.max(size, maxY - minY);
        size = Math.max(size, maxZ - minZ);
        double centerX = minX + (maxX - minX) / 2;
        double centerY = minY + (maxY - minY) / 2;
        double centerZ = minZ + (maxZ - minZ) / 2;
        root = new OctreeNode<>(centerX, centerY, centerZ, size);
    }

    public void add(BoundingBox3d box, T value) {
        root.add(box, value);
    }

    /**
     * A value is reported once for each of its boxes that matches, so a value added under several
     * boxes can appear more than once.
     */
    public List<T> getCollisions(BoundingBox3d box) {
        List<T> collisions = new ArrayList<>();
        getCollisions(collisions, box);
        return collisions;
    }

    public void getCollisions(Collection<T> collisions, BoundingBox3d box) {
        root.getCollisions(collisions, box);
    }

    /**
     * Returns a pair (a, b) when some polygon box of a, grown by the tolerance, intersects some
     * polygon box of b, grown the same way.
     */
    public static <A,B> Collection<Pair<A,B>> getCollisions(
            List<A> items1, List<B> items2,
            Function<A, List<List<Vector3d>>> getPolygons1,
            Function<B, List<List<Vector3d>>> getPolygons2,
            double tolerance
    ) {
        // The extent starts at 0..100 on each axis and only grows, so the root always covers at
        // least that cube.
        double minX = 0, minY = 0, minZ = 0, maxX = 100, maxY = 100, maxZ = 100;
        for (A item : items1) {
            for (List<Vector3d> polygon : getPolygons1.apply(item)) {
                for (Vector3d point : polygon) {
                    minX = Math.min(minX, point.getX());
                    minY = Math.min(minY, point.getY());
                    minZ = Math.min(minZ, point.getZ());
                    maxX = Math.max(maxX, point.getX());
                    maxY = Math.max(maxY, point.getY());
                    maxZ = Math.max(maxZ, point.getZ());
                }
            }
        }
        Octree<A> octree = new Octree<>(minX, minY, minZ, maxX, maxY, maxZ);
        Collection<Pair<A,B>> collisions = new ArrayList<>();
        for (A item : items1) {
            for (List<Vector3d> polygon : getPolygons1.apply(item)) {
                // Each polygon of an item is indexed separately, under the same item.
                BoundingBox3d box = GeomUtil.getBoundingBox(polygon);
                box.expand(tolerance);
                octree.add(box, item);
            }
        }
        for (B item : items2) {
            // The per-item set collapses repeat hits from several polygons, so each pair appears
            // at most once, in order of first hit.
            Collection<A> itemCollisions = new LinkedHashSet<>();
            for (List<Vector3d> polygon : getPolygons2.apply(item)) {
                BoundingBox3d box = GeomUtil.getBoundingBox(polygon);
                box.expand(tolerance);
                octree.getCollisions(itemCollisions, box);
            }
            for (A a : itemCollisions) {
                collisions.add(new Pair<>(a, item));
            }
        }
        return collisions;
    }
}

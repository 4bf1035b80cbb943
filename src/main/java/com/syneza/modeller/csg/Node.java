/*
 * Stores a solid as a tree of splitting planes. build sends polygons down the tree, clipPolygons
 * filters other polygons by the side of each plane they fall on, and clipTo applies that filter at
 * every node of this tree. invert, allPolygons and clone walk the whole tree recursively.
 */
package com.syneza.modeller.csg;

import java.util.ArrayList;
import java.util.List;

// A node in a BSP tree. Each node holds the polygons lying in its plane, a front subtree for
// what lies in front of the plane and a back subtree for what lies behind it. An empty node has
// no plane.
class Node {
    /**
     * Null until build sees its first polygon; a null plane marks an empty node that clips
     * nothing.
     */
    private Plane plane;
    private Node front;
    private Node back;
    private List<Polygon> polygons = new ArrayList<>();

    public Node() {
    }

    public Node(List<Polygon> polygons) {
        build(polygons);
    }

    @Override
    public Node clone() {
        final Node node = new Node();
        node.plane = plane == null ? null : plane.clone();
        node.front = front == null ? null : front.clone();
        node.back = back == null ? null : back.clone();
        // Deep copy of the subtrees, the plane and every polygon, so inverting the copy leaves
        // this tree alone.
        node.polygons = new ArrayList<>(polygons.stream().map(Polygon::clone).toList());
        return node;
    }

    /**
     * Turns solid space into empty space and empty space into solid space.
     */
    public void invert() {
        polygons.forEach(Polygon::flip);
        if (plane != null) {
            plane.flip();
        }
        if (front != null) {
            front.invert();
        }
        if (back != null) {
            back.invert();
        }
        // Children swap after their own inversion, because what was behind each flipped plane is
        // now in front of it.
        final Node temp = front;
        front = back;
        back = temp;
    }

    /**
     * Removes from the given polygons everything that lies inside the solid this tree describes.
     */
    public List<Polygon> clipPolygons(List<Polygon> polygons) {
        if (plane == null) {
            return new ArrayList<>(polygons);
        }
        List<Polygon> frontPolygons = new ArrayList<>();
        List<Polygon> backPolygons = new ArrayList<>();
        for (Polygon polygon : polygons) {
            // Passing the same pair of lists twice routes coplanar polygons by facing: those
            // facing the same way go with the front, the opposite ones with the back.
            plane.splitPolygon(polygon, frontPolygons, backPolygons, frontPolygons, backPolygons);
        }
        if (front != null) {
            frontPolygons = front.clipPolygons(frontPolygons);
        }
        if (back != null) {
            backPolygons = back.clipPolygons(backPolygons);
        } else {
            backPolygons = new ArrayList<>();
        }
        frontPolygons.addAll(backPolygons);
        return frontPolygons;
    }

    /**
     * Removes from this tree every polygon that lies inside the solid of the given tree.
     */
    public void clipTo(Node bsp) {
        // Replaces this node's own list with the clipped result, then each subtree clips against
        // the whole other tree.
        polygons = bsp.clipPolygons(polygons);
        if (front != null) {
            front.clipTo(bsp);
        }
        if (back != null) {
            back.clipTo(bsp);
        }
    }

    public List<Polygon> allPolygons() {
        final List<Polygon> all = new ArrayList<>(polygons);
        if (front != null) {
            all.addAll(front.allPolygons());
        }
        if (back != null) {
            all.addAll(back.allPolygons());
        }
        return all;
    }

    /**
     * Adds polygons to the tree, splitting them by the node planes. An empty node takes a copy of
     * the first polygon's plane: Polygon.flip flips its own plane in place, so sharing it would
     * flip this node's plane twice on invert.
     */
    public void build(List<Polygon> polygons) {
        if (polygons.isEmpty()) {
            return;
        }
        if (plane == null) {
            plane = polygons.get(0).getPlane().clone();
        }
        final List<Polygon> frontPolygons = new ArrayList<>();
        final List<Polygon> backPolygons = new ArrayList<>();
        for (Polygon polygon : polygons) {
            // Coplanar polygons of either facing stay in this node; the rest go to the side they
            // fall on, split where they span the plane.
            plane.splitPolygon(polygon, this.polygons, this.polygons, frontPolygons, backPolygons);
        }
        if (!frontPolygons.isEmpty()) {
            if (front == null) {
                front = new Node();
            }
            front.build(frontPolygons);
        }
        if (!backPolygons.isEmpty()) {
            if (back == null) {
                back = new Node();
            }
            back.build(backPolygons);
        }
    }
}

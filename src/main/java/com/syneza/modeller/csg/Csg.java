/*
 * Combines solids by building a Node tree from a copy of each operand, clipping each tree's
 * polygons against the other solid, and inverting where needed. The surviving polygons are merged
 * into one tree, whose polygons become the result. Subtract and intersect reuse the union steps
 * through complements.
 */
package com.syneza.modeller.csg;

import java.util.ArrayList;
import java.util.List;

// A solid given by its boundary polygons, with normals pointing out of the solid. The boolean
// operations build BSP trees from both solids and clip each against the other; neither operand
// is modified.
class Csg {
    private List<Polygon> polygons = new ArrayList<>();

    /**
     * Keeps the given list itself, not a copy.
     */
    public static Csg fromPolygons(List<Polygon> polygons) {
        final Csg csg = new Csg();
        csg.polygons = polygons;
        return csg;
    }

    @Override
    public Csg clone() {
        // Clones each polygon so the copy shares none with this solid, and wraps the unmodifiable
        // list from Stream.toList in an ArrayList.
        return fromPolygons(new ArrayList<>(polygons.stream().map(Polygon::clone).toList()));
    }

    public List<Polygon> getPolygons() {
        return polygons;
    }

    public Csg union(Csg csg) {
        final Node a = new Node(clone().polygons);
        final Node b = new Node(csg.clone().polygons);
        a.clipTo(b);
        b.clipTo(a);
        // Drop the parts of b that are coplanar with a and face the same way, so shared faces
        // are kept only once.
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        return fromPolygons(a.allPolygons());
    }

    public Csg subtract(Csg csg) {
        final Node a = new Node(clone().polygons);
        final Node b = new Node(csg.clone().polygons);
        // Computed as the complement of (the complement of A, united with B).
        a.invert();
        a.clipTo(b);
        b.clipTo(a);
        b.invert();
        b.clipTo(a);
        b.invert();
        a.build(b.allPolygons());
        a.invert();
        return fromPolygons(a.allPolygons());
    }

    public Csg intersect(Csg csg) {
        final Node a = new Node(clone().polygons);
        final Node b = new Node(csg.clone().polygons);
        // Computed as the complement of (the complement of A, united with the complement of B).
        a.invert();
        b.clipTo(a);
        b.invert();
        a.clipTo(b);
        b.clipTo(a);
        a.build(b.allPolygons());
        a.invert();
        return fromPolygons(a.allPolygons());
    }

    /**
     * Swaps inside and outside: a copy with every polygon flipped.
     */
    public Csg inverse() {
        final Csg csg = clone();
        // Flips the clone's polygons in place, so this solid is unchanged.
        csg.polygons.forEach(Polygon::flip);
        return csg;
    }
}

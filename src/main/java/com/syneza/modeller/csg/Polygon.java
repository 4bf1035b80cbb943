package com.syneza.modeller.csg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

// Represents a polygon. The vertices used to initialize a polygon must
// be coplanar and form a convex loop.
//
// Each polygon has a `shared` property, which is shared between all
// polygons that are clones of each other.
class Polygon {
    private List<Vector> vertices;
    private Object shared;
    private Plane plane;

    private Polygon(List<Vector> vertices) {
        this(vertices, null);
    }

    private Polygon(List<Vector> vertices, Object shared) {
        this.vertices = vertices;
        this.shared = shared;
        final Vector normal = getNormal(vertices);
        // An empty vertex list throws here rather than yielding a null plane.
        final double w = vertices.get(0).dot(normal);
        // A NaN offset from a degenerate normal leaves plane null, which is how tryCreate rejects
        // the polygon.
        this.plane = Double.isNaN(w) ? null : new Plane(normal, w);
    }

    // KLUDGE: In some cases, calculations of the plane of the polygon will
    // result in vectors containing NaN components, which causes the rest of
    // the calculation to fail. This method tries to prevent that.
    public static Optional<Polygon> tryCreate(List<Vector> vertices, Object shared) {
        final Polygon polygon = new Polygon(vertices, shared);
        if (polygon.plane == null) {
            return Optional.empty();
        }
        return Optional.of(polygon);
    }

    /**
     * Newell's method sums over every edge, wrapping from the last vertex to the first. The
     * direction follows the winding: (0,0,0),(1,0,0),(1,1,0),(0,1,0) sums to (0,0,2), which
     * becomes (0,0,1) after unit().
     */
    private static Vector getNormal(List<Vector> vertices) {
        double x = 0;
        double y = 0;
        double z = 0;
        for (int i = 0; i < vertices.size(); i++) {
            Vector a = vertices.get(i);
            Vector b = vertices.get((i + 1) % vertices.size());
            double ax = a.getX();
            double ay = a.getY();
            double az = a.getZ();
            double bx = b.getX();
            double by = b.getY();
            double bz = b.getZ();
            x += (ay - by) * (az + bz);
            y += (az - bz) * (ax + bx);
            z += (ax - bx) * (ay + by);
        }
        return new Vector(x, y, z).unit();
    }

    @Override
    public Polygon clone() {
        // toList gives an unmodifiable list, which flip copies before reversing. shared is passed
        // through unchanged, so clones keep the same object.
        final List<Vector> vertices = this.vertices.stream().map(Vector::clone).toList();
        return new Polygon(vertices, shared);
    }

    public void flip() {
        // Copying first avoids reversing in place a list that the caller or a clone still holds.
        this.vertices = new ArrayList<>(this.vertices);
        Collections.reverse(this.vertices);
        this.plane.flip();
    }

    public List<Vector> getVertices() {
        return vertices;
    }

    public Object getShared() {
        return shared;
    }

    public Plane getPlane() {
        return plane;
    }
}

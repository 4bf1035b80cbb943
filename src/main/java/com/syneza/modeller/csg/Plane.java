/*
 * Classifies and splits polygons against a plane. Each vertex gets the offset normal.dot(v) - w,
 * which is compared with EPSILON. The polygon then goes whole into one of four lists, or is cut in
 * two along the plane. Node uses this both to build trees and to clip.
 */
package com.syneza.modeller.csg;

import java.util.ArrayList;
import java.util.List;

// Represents a plane in 3D space: the points p with normal.dot(p) == w.
class Plane {
    // Tolerance used by splitPolygon to decide whether a point is on the plane.
    public static final double EPSILON = 1e-5;

    /**
     * Bit flags: OR-ing the vertex types gives the polygon's type, since FRONT | BACK is SPANNING
     * and COPLANAR adds nothing. Example: types 0, 1 and 2 combine to 3.
     */
    private static final int COPLANAR = 0;
    private static final int FRONT = 1;
    private static final int BACK = 2;
    private static final int SPANNING = 3;

    Vector normal;
    double w;

    public Plane(Vector normal, double w) {
        this.normal = normal;
        this.w = w;
    }

    @Override
    public Plane clone() {
        return new Plane(normal.clone(), w);
    }

    /**
     * Flips in place, so every holder of this object sees the change.
     */
    public void flip() {
        // Negating both normal and w keeps the same points on the plane while swapping its front
        // and back.
        this.normal = normal.negated();
        this.w = -w;
    }

    /**
     * Puts the polygon, or the pieces it splits into, in the matching list. Coplanar polygons go
     * to coplanarFront or coplanarBack depending on whether they face the same way as this plane.
     * Pieces whose plane comes out NaN are dropped by Polygon.tryCreate.
     */
    public void splitPolygon(Polygon polygon, List<Polygon> coplanarFront, List<Polygon> coplanarBack,
            List<Polygon> front, List<Polygon> back) {
        final List<Vector> vertices = polygon.getVertices();
        final int n = vertices.size();
        final double[] distances = new double[n];
        final int[] types = new int[n];
        int polygonType = COPLANAR;
        for (int i = 0; i < n; i++) {
            distances[i] = normal.dot(vertices.get(i)) - w;
            types[i] = distances[i] < -EPSILON ? BACK : distances[i] > EPSILON ? FRONT : COPLANAR;
            polygonType |= types[i];
        }
        switch (polygonType) {
            case COPLANAR:
                if (normal.dot(polygon.getPlane().normal) > 0) {
                    coplanarFront.add(polygon);
                } else {
                    coplanarBack.add(polygon);
                }
                break;
            case FRONT:
                front.add(polygon);
                break;
            case BACK:
                back.add(polygon);
                break;
            default:
                final List<Vector> f = new ArrayList<>();
                final List<Vector> b = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    final int j = (i + 1) % n;
                    final Vector vi = vertices.get(i);
                    // A vertex on the plane goes into both pieces, with the back piece getting its
                    // own copy.
                    if (types[i] != BACK) {
                        f.add(vi);
                    }
                    if (types[i] != FRONT) {
                        b.add(types[i] != BACK ? vi.clone() : vi);
                    }
                    if ((types[i] | types[j]) == SPANNING) {
                        // The edge crosses the plane: add the crossing point to both pieces.
                        final double t = distances[i] / (distances[i] - distances[j]);
                        final Vector v = vi.lerp(vertices.get(j), t);
                        f.add(v);
                        b.add(v.clone());
                    }
                }
                // A piece with fewer than three vertices is left out, not created.
                if (f.size() >= 3) {
                    Polygon.tryCreate(f, polygon.getShared()).ifPresent(front::add);
                }
                if (b.size() >= 3) {
                    Polygon.tryCreate(b, polygon.getShared()).ifPresent(back::add);
                }
                break;
        }
    }
}

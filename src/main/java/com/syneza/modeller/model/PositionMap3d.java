/*
 * Maps 3D positions to values with a tolerance, so a lookup matches any stored position within
 * 0.0005 of the query. Positions are stored as zero-size boxes in a default-extent octree. A
 * lookup grows the query point's box by the tolerance, gathers candidates, then keeps the first
 * whose real distance is within tolerance.
 */
package com.syneza.modeller.model;

import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class PositionMap3d<T> {
    private static final double TOLERANCE = 0.0005;
    private record Value<T>(Vector3d position, T value) {}
    private Octree<Value<T>> octree = new Octree<>();

    /**
     * A nearby entry is not overwritten; both stay stored, and get returns whichever the octree
     * yields first.
     */
    public void put(Vector3d position, T value) {
        octree.add(getBox(position), new Value<>(position, value));
    }

    private static BoundingBox3d getBox(Vector3d position) {
        return new BoundingBox3d(position.getX(), position.getY(), position.getZ(), position.getX(), position.getY(), position.getZ());
    }

    public T get(Vector3d position) {
        return getValue(position).map(Value::value).orElse(null);
    }

    private Optional<Value<T>> getValue(Vector3d position) {
        List<Value<T>> collisions = new ArrayList<>();
        BoundingBox3d box = getBox(position);
        // The grown box only narrows the candidates; the distance check below decides the actual
        // match.
        box.expand(TOLERANCE);
        octree.getCollisions(collisions, box);
        for (Value<T> value : collisions) {
            if (isClose(position, value.position)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    /**
     * The function is called only when no stored position lies within tolerance. Its result is
     * stored at the queried position, so nearby later lookups get the same value.
     */
    public T computeIfAbsent(Vector3d position, Function<Vector3d, T> mappingFunction) {
        return getValue(position).map(Value::value).orElseGet(() -> {
            T v = mappingFunction.apply(position);
            put(position, v);
            return v;
        });
    }

    /**
     * Euclidean distance, inclusive: a distance exactly equal to the tolerance counts as a match.
     */
    private static boolean isClose(Vector3d position1, Vector3d position2) {
        return position2.subtract(position1).length() <= TOLERANCE;
    }
}

/*
 * Maps 2D positions to values with a tolerance: a lookup matches any stored position within 0.0005
 * of the query. Each position is stored as a zero-size box in the z = 0 plane of a default-extent
 * octree. A lookup grows its point box by the tolerance, collects candidates, then checks the real
 * distance and returns the first close match.
 */
package com.syneza.modeller.model;

import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Vector2d;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class PositionMap2d<T> {
    private static final double TOLERANCE = 0.0005;
    private record Value<T>(Vector2d position, T value) {}
    private Octree<Value<T>> octree = new Octree<>();

    /**
     * An existing nearby entry is not replaced; both are kept, and get returns whichever the
     * octree reports first.
     */
    public void put(Vector2d position, T value) {
        octree.add(getBox(position), new Value<>(position, value));
    }

    private static BoundingBox3d getBox(Vector2d position) {
        return new BoundingBox3d(position.getX(), position.getY(), 0, position.getX(), position.getY(), 0);
    }

    public T get(Vector2d position) {
        return getValue(position).map(Value::value).orElse(null);
    }

    private Optional<Value<T>> getValue(Vector2d position) {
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
     * The function runs only when no stored position lies within tolerance. Its result is stored
     * under the queried position, so later queries near it reuse the value.
     */
    public T computeIfAbsent(Vector2d position, Function<Vector2d, T> mappingFunction) {
        return getValue(position).map(Value::value).orElseGet(() -> {
            T v = mappingFunction.apply(position);
            put(position, v);
            return v;
        });
    }

    /**
     * Euclidean distance, inclusive: a distance exactly equal to the tolerance counts as close.
     */
    private static boolean isClose(Vector2d position1, Vector2d position2) {
        return position2.subtract(position1).length() <= TOLERANCE;
    }
}

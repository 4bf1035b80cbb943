/*
 * Pairs a bounding box with the value stored under it; both references are fixed once built, and
 * leaves live in octree nodes' lists.
 */
package com.syneza.modeller.model;

import com.gsl.gwt.shared.geom.BoundingBox3d;

class OctreeLeaf<T> {
    private final BoundingBox3d box;
    private final T value;

    public OctreeLeaf(BoundingBox3d box, T value) {
        this.box = box;
        this.value = value;
    }

    public BoundingBox3d getBox() {
        return box;
    }

    public T getValue() {
        return value;
    }
}

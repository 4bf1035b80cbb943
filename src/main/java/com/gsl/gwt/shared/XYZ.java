/*
 * Lets Point3d and Vector3d be built from each other through their shared coordinate getters.
 */
package com.gsl.gwt.shared;

/**
 * A point or vector read through its three coordinates.
 */
public interface XYZ {
    double getX();

    double getY();

    double getZ();
}

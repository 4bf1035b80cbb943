/*
 * Lets callers read and replace an item's location vector.
 */
package com.syneza.modeller.model.building;

import com.gsl.gwt.shared.geom.Vector3d;

public interface HasLocation {
    Vector3d getLocation();
    void setLocation(Vector3d vector);
}

/*
 * Immutable record holding a Selectable, a Vector3d point and a distance.
 */
package com.syneza.modeller.canvas3d;

import com.syneza.modeller.model.Selectable;
import com.gsl.gwt.shared.geom.Vector3d;

public record PickedItem(Selectable item, Vector3d point, double distance) {
    
}

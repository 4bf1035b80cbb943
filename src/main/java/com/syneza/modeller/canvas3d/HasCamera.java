/*
 * Declares a Camera accessor and two Vector3d-to-Vector3d projection methods.
 */
package com.syneza.modeller.canvas3d;

import com.gsl.gwt.shared.geom.Vector3d;

public interface HasCamera {
    Camera getCamera();

    Vector3d projectWorldToScreen(Vector3d worldPoint);

    Vector3d projectScreenToWorld(Vector3d screenPoint);
}

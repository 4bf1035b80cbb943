/*
 * Adds per-axis rotation access to a located item; Group and Line treat these angles as degrees.
 */
package com.syneza.modeller.model.building;

public interface HasRotation extends HasLocation {
    double getRotationX();
    double getRotationY();
    double getRotationZ();
    void setRotationX(double rotationX);
    void setRotationY(double rotationY);
    void setRotationZ(double rotationZ);
}

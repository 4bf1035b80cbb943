/*
 * Wraps one replaceable position vector; getX and getY always read through whichever vector is
 * currently stored.
 */
package com.syneza.modeller.model.building;

import com.gsl.gwt.shared.geom.Vector2d;

/**
 * A corner that walls can share, so moving it moves every wall attached to it. Compared by
 * identity, and getPosition returns the stored vector itself, which loop finding joins on.
 */
public class Vertex2d {
    private Vector2d position;

    public Vertex2d(Vector2d position) {
        this.position = position;
    }

    public Vertex2d(double x, double y) {
        this(new Vector2d(x, y));
    }

    public Vector2d getPosition() {
        return position;
    }

    /**
     * Replaces the reference rather than changing the old vector, so a vector obtained earlier
     * from getPosition keeps its previous coordinates.
     */
    public void setPosition(Vector2d position) {
        this.position = position;
    }

    public double getX() {
        return position.getX();
    }

    public double getY() {
        return position.getY();
    }
}

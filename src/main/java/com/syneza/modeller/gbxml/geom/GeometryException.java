/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.syneza.modeller.gbxml.geom;

/**
 * Thrown when a geometric operation cannot give a result.
 */
public class GeometryException extends RuntimeException {
    public GeometryException(String message) {
        super(message);
    }
}

/*
 * MeasureLine holds a measurement between two 2D vertices and reports the distance between them.
 * It has no location or rotation. applyTransform maps the vertex positions through the matrix
 * directly, going from 2D to 3D and back to 2D. load and save store the four coordinates as
 * attributes.
 */
package com.syneza.modeller.model.building;

import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;

import org.jdom2.Element;

public class MeasureLine extends BuildingItem {
    private Vertex2d startVertex;
    private Vertex2d endVertex;

    /**
     * Leaves both vertices null, so they must be set or loaded before any position, length or save
     * call.
     */
    public MeasureLine() {
    }

    /**
     * Builds new Vertex2d objects from the other line's positions, so a clone never shares vertex
     * objects with the original.
     */
    public MeasureLine(MeasureLine other) {
        startVertex = new Vertex2d(other.startVertex.getPosition());
        endVertex = new Vertex2d(other.endVertex.getPosition());
    }

    public MeasureLine(Vertex2d startVertex, Vertex2d endVertex) {
        this.startVertex = startVertex;
        this.endVertex = endVertex;
    }

    public MeasureLine(Vector2d startPoint, Vector2d endPoint) {
        this(new Vertex2d(startPoint), new Vertex2d(endPoint));
    }

    public MeasureLine clone() {
        return new MeasureLine(this);
    }

    public Vector2d getStartPosition() { return startVertex.getPosition(); }
    public Vector2d getEndPosition() { return endVertex.getPosition(); }
    public Vertex2d getStartVertex() { return startVertex; }
    public Vertex2d getEndVertex() { return endVertex; }
    public void setStartVertex(Vertex2d startVertex) { this.startVertex = startVertex; }
    public void setEndVertex(Vertex2d endVertex) { this.endVertex = endVertex; }

    /**
     * Distance between the two positions; for example, (0,0) to (3,4) gives 5.
     */
    public double getLength() {
        return getStartPosition().subtract(getEndPosition()).length();
    }

    /**
     * Replaces both vertex objects instead of changing them, so anything still holding the old
     * Vertex2d keeps the old position.
     */
    public void applyTransform(Matrix4d transform) {
        startVertex = new Vertex2d(new Vector2d(transform.transform3d(new Vector3d(startVertex.getPosition()))));
        endVertex = new Vertex2d(new Vector2d(transform.transform3d(new Vector3d(endVertex.getPosition()))));
    }

    public void load(Element measureLineElement) {
        double startX = Double.parseDouble(measureLineElement.getAttributeValue("startX"));
        double startY = Double.parseDouble(measureLineElement.getAttributeValue("startY"));
        startVertex = new Vertex2d(startX, startY);
        double endX = Double.parseDouble(measureLineElement.getAttributeValue("endX"));
        double endY = Double.parseDouble(measureLineElement.getAttributeValue("endY"));
        endVertex = new Vertex2d(endX, endY);
    }

    /**
     * Writes only the four coordinates; nothing else about the item is saved.
     */
    public void save(Element measureLineElement) {
        measureLineElement.setAttribute("startX", String.valueOf(startVertex.getX()));
        measureLineElement.setAttribute("startY", String.valueOf(startVertex.getY()));
        measureLineElement.setAttribute("endX", String.valueOf(endVertex.getX()));
        measureLineElement.setAttribute("endY", String.valueOf(endVertex.getY()));
    }

    public String toString() {
        return getStartPosition() + " - " + getEndPosition();
    }
}

/*
 * Line stores a segment as local start and end points, plus a location and X/Y/Z rotations in
 * degrees. World endpoints come from the same rotate-then-translate matrix that Group uses.
 * generateFaces returns a single two-vertex face built from the world endpoints. splitLine cuts a
 * line at given points, moveVertex moves whichever endpoint matches a world position, and
 * applyTransform rewrites the local endpoints. load and save map the fields to JDOM attributes,
 * with each endpoint held in its own Start or End child element.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class Line extends BuildingItem implements HasLocation, HasRotation, HasId {
    private long id;
    private String name = "Line";
    private Vector3d location = new Vector3d();
    /**
     * Start and end are local coordinates; getTransformedStart and getTransformedEnd give their
     * world positions.
     */
    private Vector3d start = new Vector3d();
    private Vector3d end = new Vector3d();
    private double rotationX = 0d;
    private double rotationY = 0d;
    private double rotationZ = 0d;

    public Line() {
        this(nextId++);
    }

    public Line(long id) {
        this.id = id;
    }

    /**
     * The copy gets a fresh id from nextId. The start, end and location references are assigned
     * from other as is.
     */
    public Line(Line other) {
        this.id = nextId++;
        this.name = other.name;
        this.location = other.location;
        this.rotationX = other.rotationX;
        this.rotationY = other.rotationY;
        this.rotationZ = other.rotationZ;
        this.start = other.start;
        this.end = other.end;
    }

    public Line clone() {
        return new Line(this);
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Vector3d getLocation() { return location; }
    public void setLocation(Vector3d location) { this.location = location; }
    public double getRotationX() { return rotationX; }
    public void setRotationX(double rotationX) { this.rotationX = rotationX; }
    public double getRotationY() { return rotationY; }
    public void setRotationY(double rotationY) { this.rotationY = rotationY; }
    public double getRotationZ() { return rotationZ; }
    public void setRotationZ(double rotationZ) { this.rotationZ = rotationZ; }

    public Vector3d getStart() {
        return start;
    }

    public void setStart(Vector3d start) {
        this.start = start;
    }

    public Vector3d getEnd() {
        return end;
    }

    public void setEnd(Vector3d end) {
        this.end = end;
    }

    /**
     * Rotates about X, then Y, then Z in degrees, then translates by location. The matrix is
     * rebuilt on every call from the current fields.
     */
    private Matrix4d getTransform() {
        return Matrix4d.identity()
                .multiply(Matrix4d.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4d.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4d.translation(location));
    }

    public Vector3d getTransformedStart() {
        return getTransform().transform3d(start);
    }

    public Vector3d getTransformedEnd() {
        return getTransform().transform3d(end);
    }

    /**
     * Returns one face holding the two world endpoints, owned by this line and always marked as
     * not interior.
     */
    @Override
    public List<Face> generateFaces() {
        List<Vector3d> vertices = List.of(
                getTransformedStart(),
                getTransformedEnd()
        );

        return List.of(new Face(vertices, List.of(this), visible, false));
    }

    /**
     * Returns the original line unchanged when there are no intersections. Otherwise it builds new
     * lines from start through the sorted intersections to end. Example: a line from (0,0,0) to
     * (10,0,0) with intersections (7,0,0) and (3,0,0) sorts them to 3 and 7 and yields three
     * lines: 0→3, 3→7 and 7→10. The new lines come from the default constructor, so they get fresh
     * ids and zero rotation, and their start and end hold the world points.
     */
    public static List<Line> splitLine(Line line, List<Vector3d> intersections) {
        if (intersections.isEmpty()) {
            return List.of(line);
        }
        Vector3d vector = line.getTransformedEnd().subtract(line.getTransformedStart());
        // The sort key is the length of the intersection's offset from start, projected onto the
        // line direction.
        List<Vector3d> sortedIntersections = ListFunctions.sortBy(intersections, intersection -> new Vector3d(intersection.subtract(line.getTransformedStart())).project(vector).length());

        List<Vector3d> points = new ArrayList<>();
        points.add(line.getTransformedStart());
        points.addAll(sortedIntersections);
        points.add(line.getTransformedEnd());
        List<Line> newLines = new ArrayList<>();
        for (int i = 0; i < points.size() - 1; i++) {
            Vector3d a = points.get(i);
            Vector3d b = points.get(i + 1);
            // Skips pieces no longer than 0.0001. This way an intersection that lies on an
            // endpoint, or a duplicate intersection, adds no zero-length line.
            if (a.subtract(b).length() > 0.0001) {
                Line newLine = new Line();
                newLine.setStart(a);
                newLine.setEnd(b);
                newLines.add(newLine);
            }
        }

        return newLines;
    }

    /**
     * Only start and end are rewritten, each through the combined matrix; location and rotation
     * stay as they were.
     */
    public void applyTransform(Matrix4d transform) {
        Matrix4d combinedTransform = getTransform().multiply(transform).multiply(getTransform().inverse());
        this.start = combinedTransform.transform3d(start);
        this.end = combinedTransform.transform3d(end);
    }

    @Override
    public void moveVertex(Vector3d start, Vector3d end) {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();
        Vector3d endLocal = inverseTransform.transform3d(end);
        if (transform.transform3d(this.start).equalsWithTolerance(start)) {
            this.start = endLocal;
        }
        if (transform.transform3d(this.end).equalsWithTolerance(start)) {
            this.end = endLocal;
        }
    }

    /**
     * If there are several Start or End children, the last one wins. If one is absent, that
     * endpoint keeps its earlier value. The location and rotation attributes are required,
     * otherwise parsing throws.
     */
    public void load(Element lineElement) {
        id = Long.parseLong(lineElement.getAttributeValue("id"));
        name = lineElement.getAttributeValue("name");
        for (Element vertexElement : lineElement.getChildren("Start")) {
            double x = Double.parseDouble(vertexElement.getAttributeValue("x"));
            double y = Double.parseDouble(vertexElement.getAttributeValue("y"));
            double z = Double.parseDouble(vertexElement.getAttributeValue("z"));
            this.start = new Vector3d(x, y, z);
        }
        for (Element vertexElement : lineElement.getChildren("End")) {
            double x = Double.parseDouble(vertexElement.getAttributeValue("x"));
            double y = Double.parseDouble(vertexElement.getAttributeValue("y"));
            double z = Double.parseDouble(vertexElement.getAttributeValue("z"));
            this.end = new Vector3d(x, y, z);
        }
        double locationX = Double.parseDouble(lineElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(lineElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(lineElement.getAttributeValue("locationZ"));
        location = new Vector3d(locationX, locationY, locationZ);
        rotationX = Double.parseDouble(lineElement.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(lineElement.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(lineElement.getAttributeValue("rotationZ"));
    }

    /**
     * Appends new Start and End elements each call. Saving twice into one element therefore
     * duplicates them, and load would then keep the last pair.
     */
    public void save(Element lineElement) {
        lineElement.setAttribute("id", String.valueOf(id));
        lineElement.setAttribute("name", name);
        Element startElement = new Element("Start");
            startElement.setAttribute("x", String.valueOf(start.getX()));
            startElement.setAttribute("y", String.valueOf(start.getY()));
            startElement.setAttribute("z", String.valueOf(start.getZ()));
        lineElement.addContent(startElement);
        Element endElement = new Element("End");
            endElement.setAttribute("x", String.valueOf(end.getX()));
            endElement.setAttribute("y", String.valueOf(end.getY()));
            endElement.setAttribute("z", String.valueOf(end.getZ()));
        lineElement.addContent(endElement);
        lineElement.setAttribute("locationX", String.valueOf(location.getX()));
        lineElement.setAttribute("locationY", String.valueOf(location.getY()));
        lineElement.setAttribute("locationZ", String.valueOf(location.getZ()));
        lineElement.setAttribute("rotationX", String.valueOf(rotationX));
        lineElement.setAttribute("rotationY", String.valueOf(rotationY));
        lineElement.setAttribute("rotationZ", String.valueOf(rotationZ));
    }

    /**
     * Prints world endpoints, not the stored local ones.
     */
    public String toString() {
        return String.format("[Line: %s -> %s]", getTransformedStart(), getTransformedEnd());
    }
}

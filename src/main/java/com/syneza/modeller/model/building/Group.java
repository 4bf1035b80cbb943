/*
 * Group holds a list of child building items placed under one shared location and X/Y/Z rotation,
 * with the rotations stored in degrees. getTransform builds a matrix from those fields: rotate
 * about X, then Y, then Z, then translate by location. generateFaces and generateExternalFaces
 * gather faces from every child and push each point through that matrix. The rebuilt faces name
 * only this group as their owner. applyTransform wraps an incoming matrix between the group
 * transform and its inverse, then passes it to every child. load and save round-trip all fields as
 * JDOM attributes and hand the children to Building's helpers under a "Children" element.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

public class Group extends BuildingItem implements HasLocation, HasRotation, HasChildren, HasId {
    private long id;
    private String name = "Group";
    private Vector3d location = new Vector3d();
    /**
     * Rotation angles are in degrees; getTransform converts them with Math.toRadians.
     */
    private double rotationX = 0d;
    private double rotationY = 0d;
    private double rotationZ = 0d;
    private List<BuildingItem> children = new ArrayList<>();

    /**
     * Takes the current nextId value for this group, then post-increments nextId so the next new
     * item gets a different id.
     */
    public Group() {
        this(nextId++);
    }

    public Group(long id) {
        this.id = id;
    }

    /**
     * The copy gets a fresh id rather than other's id. The location reference is assigned as is,
     * while each child is cloned through BuildingItem::clone, so the copy owns its own child
     * items.
     */
    public Group(Group other) {
        this.id = nextId++;
        this.name = other.name;
        this.location = other.location;
        this.rotationX = other.rotationX;
        this.rotationY = other.rotationY;
        this.rotationZ = other.rotationZ;
        this.children = ListFunctions.map(other.children, BuildingItem::clone);
    }

    public Group clone() {
        return new Group(this);
    }

    @Override
    public long getId() {
        return id;
    }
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

    /**
     * Builds the combined matrix from the group transform times the given matrix times the group
     * inverse, then applies it to each child in turn. The group's own location and rotation are
     * left unchanged.
     */
    public void applyTransform(Matrix4d transform) {
        Matrix4d combinedTransform = getTransform().multiply(transform).multiply(getTransform().inverse());
        for (BuildingItem buildingItem : children) {
            buildingItem.applyTransform(combinedTransform);
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public Collection<? extends BuildingItem> getChildren() {
        return children;
    }
    /**
     * Copies the given collection into a new ArrayList, so later changes to the caller's
     * collection do not reach this group.
     */
    public void setChildren(Collection<? extends BuildingItem> children) { this.children = new ArrayList<>(children); }

    public Matrix4d getTransform() {
        return Matrix4d.identity()
                .multiply(Matrix4d.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4d.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4d.translation(location));
    }

    /**
     * Each child face is rebuilt with its points mapped through this group's matrix. The owner
     * list is replaced by just this group, so a face from a nested group ends up owned by the
     * outermost group. Visibility comes from this group's visible field, while the interior flag
     * is kept from the child face.
     */
    public List<Face> generateFaces() {
        List<Face> polygons = new ArrayList<>();
        for (BuildingItem child : children) {
            polygons.addAll(child.generateFaces());
        }
        Matrix4d m = getTransform();
        return ListFunctions.map(polygons, polygon -> new Face(
                ListFunctions.map(polygon.getPoints(), m::transform3d),
                List.of(this),
                visible,
                polygon.isInterior()
        ));
    }

    /**
     * Works the same way as generateFaces but collects each child's external faces, with the same
     * owner, visibility and interior handling.
     */
    public List<Face> generateExternalFaces() {
        List<Face> polygons = new ArrayList<>();
        for (BuildingItem child : children) {
            polygons.addAll(child.generateExternalFaces());
        }
        Matrix4d m = getTransform();
        return ListFunctions.map(polygons, polygon -> new Face(
                ListFunctions.map(polygon.getPoints(), m::transform3d),
                List.of(this),
                visible,
                polygon.isInterior()
        ));
    }

    /**
     * Every numeric attribute must be present and parseable, otherwise parsing throws. A missing
     * name attribute leaves name as null. The id is read from the element, so the value from
     * nextId is overwritten.
     */
    public void load(Element groupElement) {
        id = Long.parseLong(groupElement.getAttributeValue("id"));
        name = groupElement.getAttributeValue("name");
        double locationX = Double.parseDouble(groupElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(groupElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(groupElement.getAttributeValue("locationZ"));
        location = new Vector3d(locationX, locationY, locationZ);
        rotationX = Double.parseDouble(groupElement.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(groupElement.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(groupElement.getAttributeValue("rotationZ"));

        Element childrenElement = groupElement.getChild("Children");
        children = Building.loadBuildingItems(childrenElement);
    }

    /**
     * Appends a new "Children" element each call, so saving twice into the same element leaves two
     * of them.
     */
    public void save(Element groupElement) {
        groupElement.setAttribute("id", String.valueOf(id));
        groupElement.setAttribute("name", name);
        groupElement.setAttribute("locationX", String.valueOf(location.getX()));
        groupElement.setAttribute("locationY", String.valueOf(location.getY()));
        groupElement.setAttribute("locationZ", String.valueOf(location.getZ()));
        groupElement.setAttribute("rotationX", String.valueOf(rotationX));
        groupElement.setAttribute("rotationY", String.valueOf(rotationY));
        groupElement.setAttribute("rotationZ", String.valueOf(rotationZ));

        Element childrenElement = new Element("Children");
        Building.saveBuildingItems(childrenElement, children);
        groupElement.addContent(childrenElement);
    }
}

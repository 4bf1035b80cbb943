/*
 * Combines child items into one solid whose faces are the CSG union of the children's external
 * faces, placed in the world by its own rotations and location. Children are kept in the solid's
 * local frame. generateFaces unions them first and then maps every point through getTransform,
 * while applyTransform converts an incoming transform into that frame before passing it to every
 * child. load and save store the placement as attributes and the children in a Children element,
 * which Building's item methods write and read.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.csg.CsgUtil;
import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom2.Element;

public class CompoundSolid extends BuildingItem implements HasLocation, HasRotation, HasChildren, HasId
{
    private long id;
    private String name = "Compound Solid";
    private Vector3d location = new Vector3d();
    private double rotationX = 0;
    private double rotationY = 0;
    private double rotationZ = 0;
    private List<BuildingItem> children = new ArrayList<>();

    public CompoundSolid()
    {
        // Post-increments the shared counter: with nextId at 5, the solid gets id 5 and the
        // counter moves to 6.
        this(nextId++);
    }

    public CompoundSolid(long id)
    {
        this.id = id;
    }

    public CompoundSolid(CompoundSolid other)
    {
        // A copy gets a fresh id, so it is not equal to the original under BuildingItem.equals;
        // the location vector object is shared with the original, while the children are cloned
        // one by one.
        this.id = nextId++;
        this.name = other.name;
        this.visible = other.visible;
        this.location = other.location;
        this.rotationX = other.rotationX;
        this.rotationY = other.rotationY;
        this.rotationZ = other.rotationZ;
        this.children = ListFunctions.map(other.children, BuildingItem::clone);
    }

    @Override
    public CompoundSolid clone()
    {
        return new CompoundSolid(this);
    }

    @Override
    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public Vector3d getLocation()
    {
        return location;
    }

    @Override
    public void setLocation(Vector3d location)
    {
        this.location = location;
    }

    @Override
    public double getRotationX()
    {
        return rotationX;
    }

    @Override
    public void setRotationX(double rotationX)
    {
        this.rotationX = rotationX;
    }

    @Override
    public double getRotationY()
    {
        return rotationY;
    }

    @Override
    public void setRotationY(double rotationY)
    {
        this.rotationY = rotationY;
    }

    @Override
    public double getRotationZ()
    {
        return rotationZ;
    }

    @Override
    public void setRotationZ(double rotationZ)
    {
        this.rotationZ = rotationZ;
    }

    @Override
    public Collection<? extends BuildingItem> getChildren()
    {
        return children;
    }

    public void setChildren(Collection<? extends BuildingItem> children)
    {
        // Copies into a new list, so later changes to the caller's collection do not reach this
        // solid.
        this.children = new ArrayList<>(children);
    }

    @Override
    public void applyTransform(Matrix4d transform)
    {
        // Placing the transform between this solid's transform and its inverse expresses it in the
        // children's local frame; the solid's own location and rotations stay unchanged, and with
        // no children the call has no effect.
        var combinedTransform = getTransform().multiply(transform).multiply(getTransform().inverse());

        for (BuildingItem buildingItem: children)
        {
            buildingItem.applyTransform(combinedTransform);
        }
    }

    public Matrix4d getTransform()
    {
        // The rotation fields are in degrees. Rotations compose in the order X, Y, Z, then the
        // translation, and reordering them changes the placement because rotations do not commute
        // in general.
        return Matrix4d.identity()
                .multiply(Matrix4d.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4d.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4d.translation(location));
    }

    @Override
    public List<Face> generateFaces()
    {
        List<List<Vector3d>> polygons = new ArrayList<>();

        for (BuildingItem child: children)
        {
            // Collinear points are removed from each child polygon before the union, and the
            // running result starts empty, so the first child's polygons seed it; a solid without
            // children yields no faces.
            List<List<Vector3d>> childPolygons = ListFunctions.map(child.generateExternalFaces(), face -> GeomUtil.removeCollinear(face.getPoints()));
            polygons = CsgUtil.union(polygons, childPolygons);
        }

        Matrix4d m = getTransform();
        // Points are transformed only after the union, so the CSG works in local coordinates; each
        // face names this solid as its only owner and carries its visible flag.
        return ListFunctions.map(polygons, polygon -> new Face(ListFunctions.map(polygon, point -> m.transform3d(point)), List.of(this), visible, false));
    }

    public void load(Element solidElement)
    {
        // The id, location and rotation attributes are required, since a missing one makes its
        // parse call throw; name is optional and falls back to the current name.
        this.id = Long.parseLong(solidElement.getAttributeValue("id"));
        this.name = solidElement.getAttributeValue("name", name);
        double locationX = Double.parseDouble(solidElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(solidElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(solidElement.getAttributeValue("locationZ"));
        this.location = new Vector3d(locationX, locationY, locationZ);
        this.rotationX = Double.parseDouble(solidElement.getAttributeValue("rotationX"));
        this.rotationY = Double.parseDouble(solidElement.getAttributeValue("rotationY"));
        this.rotationZ = Double.parseDouble(solidElement.getAttributeValue("rotationZ"));
        var childrenElement = solidElement.getChild("Children");
        // Children use the same element names as top-level items, so nested solids and groups load
        // recursively. The visible flag is neither read here nor written by save, so a loaded
        // solid keeps its current value.
        children = Building.loadBuildingItems(childrenElement);
    }

    public void save(Element solidElement)
    {
        // Numbers are written with String.valueOf, whose text parses back to the same value in
        // load.
        solidElement.setAttribute("id", String.valueOf(id));
        solidElement.setAttribute("name", name);
        solidElement.setAttribute("locationX", String.valueOf(location.getX()));
        solidElement.setAttribute("locationY", String.valueOf(location.getY()));
        solidElement.setAttribute("locationZ", String.valueOf(location.getZ()));
        solidElement.setAttribute("rotationX", String.valueOf(rotationX));
        solidElement.setAttribute("rotationY", String.valueOf(rotationY));
        solidElement.setAttribute("rotationZ", String.valueOf(rotationZ));
        var childrenElement = new Element("Children");
        Building.saveBuildingItems(childrenElement, children);
        solidElement.addContent(childrenElement);
    }
}

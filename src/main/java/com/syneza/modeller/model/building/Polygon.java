/*
 * Represents a flat outline as vertices in its own local frame, placed in the world by a location
 * and three rotation angles in degrees that getTransform combines into one matrix. The editing
 * methods applyTransform, moveVertex and moveFace take world-space input and bring it into the
 * local frame through that matrix or its inverse. Each of them then replaces the points list with
 * a remapped one rather than changing its entries. generateFaces and getTransformedPoints map the
 * points out to world space, while extrude and pitch build a Prism from the outline. load and save
 * read and write the same XML attributes and child elements through JDOM, including the optional
 * gbXML fields.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Element;

public class Polygon extends BuildingItem implements HasLocation,HasRotation,HasId
{
    private long id;
    private String name="Polygon";
    private Vector3d location=new Vector3d();
    /**
     * Angles are in degrees; getTransform converts them with Math.toRadians before building
     * rotation matrices.
     */
    private double rotationX=0;
    private double rotationY=0;
    private double rotationZ=0;
    /**
     * Vertices in the polygon's local frame; world positions come only from passing them through
     * getTransform.
     */
    private List<Vector3d> points=new ArrayList<>();
    private String gbxmlId;
    private String gbxmlType;
    private String gbxmlConstruction;
    private String gbxmlWindowType;
    private String gbxmlParentSurface;
    /**
     * Null means no GbxmlSpaces element was loaded; an empty list means the element existed with
     * no Space children, and save keeps that distinction.
     */
    private List<String> gbxmlSpaces;
    
    public Polygon()
    {
        // Takes the current value of the shared nextId counter and advances it, so each polygon
        // built this way gets a fresh id.
        this(nextId++);
    }
    
    public Polygon(long id)
    {
        this.id=id;
    }

    public Polygon(Polygon other)
    {
        // A copy gets its own id, and name and gbXML fields are not copied, so they keep their
        // defaults ("Polygon" and null).
        this.id = nextId++;

        // The list is copied so edits that replace or reorder one polygon's list do not touch the
        // other, but the Vector3d entries and the location object are the same references.
        this.points = new ArrayList<>(other.points);

        this.location = other.location;
        this.rotationX = other.rotationX;
        this.rotationY = other.rotationY;
        this.rotationZ = other.rotationZ;
    }

    public Polygon clone()
    {
        return new Polygon(this);
    }
    
    public long getId() {return id;}
    public void setId(long id) {this.id=id;}

    public String getName()
    {
        return this.name;
    }

    public void setName(String name)
    {
        this.name=name;
    }

    public Vector3d getLocation()
    {
        return this.location;
    }

    public void setLocation(Vector3d location)
    {
        this.location=location;
    }
            
    public double getRotationX() {return this.rotationX;}
    public void setRotationX(double rotationX) { this.rotationX=rotationX; } 
       
    public double getRotationY() { return this.rotationY; }
    public void setRotationY(double rotationY) { this.rotationY=rotationY; }

    public double getRotationZ() { return this.rotationZ; }
    public void setRotationZ(double rotationZ) { this.rotationZ=rotationZ; }
    
    public String getGbxmlId() {return gbxmlId;}
    public void setGbxmlId(String id) {gbxmlId=id;}
    
    public String getGbxmlType() {return gbxmlType;}
    public void setGbxmlType(String type) {gbxmlType=type;}
    
    public String getGbxmlConstruction() {return gbxmlConstruction;}
    public void setGbxmlConstruction(String construction) {gbxmlConstruction=construction;}
    
    public String getGbxmlWindowType() {return gbxmlWindowType;}
    public void setGbxmlWindowType(String type) {gbxmlWindowType=type;}

    public String getGbxmlParentSurface() {return gbxmlParentSurface;}
    public void setGbxmlParentSurface(String surfaceId) {gbxmlParentSurface=surfaceId;}
    
    public List<String> getGbxmlSpaces() {return gbxmlSpaces;}
    public void setGbxmlSpaces(List<String> spaces) {gbxmlSpaces=spaces;}
    
    @Override
    public void applyTransform(Matrix4d transform)
    {
        // Conjugates the given matrix by this polygon's own transform and its inverse, so the
        // change is baked into the local points while location and rotations stay as they are.
        Matrix4d combinedTransform = getTransform().multiply(transform).multiply(getTransform().inverse());

        points = ListFunctions.map(points, point -> combinedTransform.transform3d(point));
    }

    @Override
    public void moveVertex(Vector3d start,Vector3d end)
    {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();

        // The target is brought into local space because the stored points are local, while start
        // and end are world positions.
        Vector3d endLocal = inverseTransform.transform3d(end);

        // The plane passes through the first local point with the outline's normal; an empty
        // points list makes get(0) throw.
        Plane3d plane = new Plane3d(points.get(0), GeomUtil.getNormal(points));

        // Each vertex whose world position matches start within tolerance is replaced by the
        // target projected onto the plane, keeping the outline flat; if several match, all move to
        // the same spot.
        points = ListFunctions.map(points, point -> transform.transform3d(point).equalsWithTolerance(start) ? plane.projectPoint(endLocal) : point);
    }

    @Override
    public void moveFace(List<Vector3d> facePoints, Vector3d offset)
    {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();

        // Subtracting the transformed origin removes the translation part, leaving offset as a
        // direction in local space; with no rotation and location (5,0,0), offset (1,0,0) maps to
        // (-4,0,0), origin to (-5,0,0), giving (1,0,0).
        Vector3d offsetLocal = inverseTransform.transform3d(offset).subtract(inverseTransform.transform3d(new Vector3d(0,0,0)));

        // Selects local points whose world position matches any face point within tolerance; the
        // match is done in world space because facePoints are world coordinates.
        List<Vector3d> pointsToMove=ListFunctions.select(points,point->ListFunctions.any(facePoints,facePoint->transform.transform3d(point).equalsWithTolerance(facePoint)));

        points=ListFunctions.map(points,point->pointsToMove.contains(point)?point.add(offsetLocal):point);
    }

    private Matrix4d getTransform()
    {
        return Matrix4d.identity().multiply(Matrix4d.rotationX(Math.toRadians(rotationX))).multiply(Matrix4d.rotationY(Math.toRadians(rotationY))).multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ))).multiply(Matrix4d.translation(location));
    }

    public List<Face> generateFaces()
    {
        Matrix4d transform = getTransform();
        // One face in world coordinates, owned by this polygon and using the inherited visible
        // flag, then flagged as an opening.
        Face face = new Face(ListFunctions.map(points, transform::transform3d), List.of(this), visible, false);

        face.setOpening(true);

        return List.of(face);
    }

    public Prism extrude(double distance)
    {
        Prism prism = new Prism();

        // The prism copies the placement, so its base, given in the same local coordinates, lands
        // where the polygon is.
        prism.setLocation(location);
        prism.setRotationX(rotationX);
        prism.setRotationY(rotationY);
        prism.setRotationZ(rotationZ);

        prism.setBase(points);

        prism.setHeight(distance);

        return prism;
    }

    public List<Vector3d> getTransformedPoints()
    {
        Matrix4d transform = getTransform();

        return ListFunctions.map(points, point -> transform.transform3d(point));
    }    
    
    public List<Vector3d> getPoints()
    {
        return points;
    }

    public void setPoints(List<Vector3d> points)
    {
        this.points = points;
    }
    
    public BuildingItem pitch(double height)
    {
        // Only rectangles can be pitched; any other outline is returned unchanged as this polygon.
        if(!isRectangle())
        {
            return this;
        }

        List<Vector3d> transformedPoints = getTransformedPoints();

        // Edge lengths are taken from local points; rotation and translation do not change
        // lengths, so they match the world edges used for the base.
        double length1 = points.get(1).subtract(points.get(0)).length();
        double length2 = points.get(2).subtract(points.get(1)).length();

        List<Vector3d> base = new ArrayList<>();

        // Order so that shorter edge is first
        if(length1 < length2)
        {
            // Edge 0-1 is strictly shorter; on a tie, as for a square, the else branch uses edge
            // 1-2. For a 4 by 2 rectangle with corners (0,0),(4,0),(4,2),(0,2), length1 is 4 and
            // length2 is 2, so points 1 and 2 are chosen.
            base.addAll(transformedPoints.subList(0,2));
        }
        else
        {
            base.addAll(transformedPoints.subList(1,3));
        }

        Vector3d normal = GeomUtil.getNormal(transformedPoints);

        // After this step the normal never points up, so subtracting height times it lifts the
        // apex for positive height; the edge points are reversed together with the normal flip.
        if(normal.getZ() > 0)
        {
            normal = normal.multiply(-1);
            Collections.reverse(base);
        }

        // The apex sits above the midpoint of the short edge. In the 4 by 2 example with normal
        // (0,0,1), it becomes (0,0,-1) and the apex is (4,1,height).
        base.add(base.get(0).add(base.get(1)).multiply(0.5).add(normal.multiply(-height)));

        Prism prism = new Prism();

        prism.setBase(base);
        // The triangle is extruded along the longer side, 4 in the example; the base is in world
        // coordinates and the prism's placement is left as new Prism sets it.
        prism.setHeight(Math.max(length1, length2));

        return prism;
    }

    private boolean isRectangle()
    {
        if(points.size() != 4)
        {
            return false;
        }

        // Checks all four corners, using the modulo to wrap from the last edge back to the first.
        for(int i = 0; i< points.size(); i++)
        {
            Vector3d a = points.get(i);
            Vector3d b = points.get((i + 1) % points.size());
            Vector3d c = points.get((i + 2) % points.size());

            // The dot product is not normalised, so the 0.0001 tolerance is effectively tighter
            // for long edges than for short ones.
            if(Math.abs(b.subtract(a).dot(c.subtract(b))) > 0.0001)
            {
                return false;
            }
        }

        return true;
    }    
    
    
    
    public void load(Element polygonElement)
    {
        // Long.parseLong and Double.parseDouble throw on a missing attribute, and a missing
        // Vertices child gives a NullPointerException, so these parts of the element are required.
        this.id = Long.parseLong(polygonElement.getAttributeValue("id"));
        this.name = polygonElement.getAttributeValue("name");

        List<Vector3d> vertices = new ArrayList<>();
        Element verticesElement = polygonElement.getChild("Vertices");
        List<Element> vertexElements = verticesElement.getChildren("Vertex");
        for (Element vertexElement : vertexElements)
        {
            double x = Double.parseDouble(vertexElement.getAttributeValue("x"));
            double y = Double.parseDouble(vertexElement.getAttributeValue("y"));
            double z = Double.parseDouble(vertexElement.getAttributeValue("z"));
            vertices.add(new Vector3d(x, y, z));
        }
        this.points = vertices;

        double locationX = Double.parseDouble(polygonElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(polygonElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(polygonElement.getAttributeValue("locationZ"));
        this.location = new Vector3d(locationX, locationY, locationZ);

        this.rotationX = Double.parseDouble(polygonElement.getAttributeValue("rotationX"));
        this.rotationY = Double.parseDouble(polygonElement.getAttributeValue("rotationY"));
        this.rotationZ = Double.parseDouble(polygonElement.getAttributeValue("rotationZ"));
        
        // getChildText returns null when the child is absent, so these fields are optional.
        this.gbxmlId=polygonElement.getChildText("GbxmlId");
        this.gbxmlType=polygonElement.getChildText("GbxmlType");
        this.gbxmlParentSurface=polygonElement.getChildText("GbxmlParentSurface");
        
        Element gbxmlSpacesElement=polygonElement.getChild("GbxmlSpaces");

        if(gbxmlSpacesElement!=null)
        {
            List<String> spaces=new ArrayList<>();
            
            for(Element spaceElement:gbxmlSpacesElement.getChildren("Space"))
            {
                spaces.add(spaceElement.getText());
            }
            
            gbxmlSpaces=spaces;
        }
        else
        {
            gbxmlSpaces=null;
        }
    }

    public void save(Element polygonElement)
    {
        // Children are appended, so the element is expected to be empty of Vertices and gbXML
        // children beforehand; the layout matches what load reads.
        polygonElement.setAttribute("id", String.valueOf(this.id));
        polygonElement.setAttribute("name", this.name);

        Element verticesElement = new Element("Vertices");
        for (Vector3d vertex : this.points)
        {
            Element vertexElement = new Element("Vertex");
            vertexElement.setAttribute("x", String.valueOf(vertex.getX()));
            vertexElement.setAttribute("y", String.valueOf(vertex.getY()));
            vertexElement.setAttribute("z", String.valueOf(vertex.getZ()));
            verticesElement.addContent(vertexElement);
        }
        polygonElement.addContent(verticesElement);

        polygonElement.setAttribute("locationX", String.valueOf(this.location.getX()));
        polygonElement.setAttribute("locationY", String.valueOf(this.location.getY()));
        polygonElement.setAttribute("locationZ", String.valueOf(this.location.getZ()));

        polygonElement.setAttribute("rotationX", String.valueOf(this.rotationX));
        polygonElement.setAttribute("rotationY", String.valueOf(this.rotationY));
        polygonElement.setAttribute("rotationZ", String.valueOf(this.rotationZ));
        
        // Null gbXML fields are left out entirely, so load reads them back as null.
        if(gbxmlId!=null)
        {
            Element gbxmlIdElement=new Element("GbxmlId");
            gbxmlIdElement.setText(gbxmlId);
            polygonElement.addContent(gbxmlIdElement);
        }

        if(gbxmlType!=null)
        {
            Element gbxmlTypeElement=new Element("GbxmlType");
            gbxmlTypeElement.setText(gbxmlType);
            polygonElement.addContent(gbxmlTypeElement);
        }

        if(gbxmlParentSurface!=null)
        {
            Element parentSurfaceElement=new Element("GbxmlParentSurface");
            parentSurfaceElement.setText(gbxmlParentSurface);
            polygonElement.addContent(parentSurfaceElement);
        }
        
        if(gbxmlSpaces!=null)
        {
            Element gbxmlSpacesElement=new Element("GbxmlSpaces");
            
            for(String space:gbxmlSpaces)
            {
                Element spaceElement=new Element("Space");
                spaceElement.setText(space);
                gbxmlSpacesElement.addContent(spaceElement);
            }
            
            polygonElement.addContent(gbxmlSpacesElement);
        }
    }    
}

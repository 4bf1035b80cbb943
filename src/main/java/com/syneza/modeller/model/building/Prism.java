/*
 * Models a prism as a polygon base in local coordinates pushed out by height along the base
 * normal, then placed in the world by rotations in degrees and a location. getTransform maps local
 * points to world points. generateFaces uses it to build the world faces. moveVertex and moveFace
 * use it to match world input points against the local vertices, and its inverse to bring the
 * offsets back into local space. Edited base points are projected back onto the base plane. load
 * and save read and write every field as jdom attributes, with a Base/Vertices/Vertex child
 * structure.
 */
package com.syneza.modeller.model.building;

import static com.gsl.gwt.shared.util.GeomUtil.getNormal;
import static com.gsl.gwt.shared.util.ListFunctions.any;
import static com.gsl.gwt.shared.util.ListFunctions.map;
import static com.gsl.gwt.shared.util.ListFunctions.reverse;

import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class Prism extends BuildingItem implements HasLocation, HasRotation, HasId {

    /**
     * The no-argument and copy constructors post-increment the shared nextId counter to get this
     * value; the long constructor, setId and load take the value given.
     */
    private long id;
    private String name = "Prism";
    private Vector3d location = new Vector3d();
    private double rotationX = 0, rotationY = 0, rotationZ = 0; // degrees
    private double height = 2;
    /**
     * The order of these vertices sets the normal and which pairs form the side faces. moveVertex,
     * moveFace and toBlock read base.get(0), so the list must not be empty.
     */
    private List<Vector3d> base = new ArrayList<>();

    public Prism() {
        this(nextId++);
    }

    public Prism(long id) {
        this.id = id;
    }

    /**
     * The copy gets a fresh id. base is a new list, so adding to one list does not change the
     * other, but the vertex objects and location are the same instances as in the source.
     */
    public Prism(Prism prism) {
        this.id = nextId++;
        this.name = prism.name;
        this.base = new ArrayList<>(prism.base);
        this.location = prism.location;
        this.rotationX = prism.rotationX;
        this.rotationY = prism.rotationY;
        this.rotationZ = prism.rotationZ;
        this.height = prism.height;
    }

    @Override
    public Prism clone() {
        return new Prism(this);
    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Vector3d getLocation() {
        return location;
    }

    @Override
    public void setLocation(Vector3d location) {
        this.location = location;
    }

    @Override
    public double getRotationX() {
        return rotationX;
    }

    @Override
    public void setRotationX(double rotationX) {
        this.rotationX = rotationX;
    }

    @Override
    public double getRotationY() {
        return rotationY;
    }

    @Override
    public void setRotationY(double rotationY) {
        this.rotationY = rotationY;
    }

    @Override
    public double getRotationZ() {
        return rotationZ;
    }

    @Override
    public void setRotationZ(double rotationZ) {
        this.rotationZ = rotationZ;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * The degrees are converted to radians, and the matrices are multiplied in the order X, Y, Z,
     * then translation by location. generateFaces and the edit methods all rely on this same
     * matrix to relate base to world positions.
     */
    public Matrix4d getTransform() {
        return Matrix4d.identity()
                .multiply(Matrix4d.rotationX(Math.toRadians(rotationX)))
                .multiply(Matrix4d.rotationY(Math.toRadians(rotationY)))
                .multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ)))
                .multiply(Matrix4d.translation(location));
    }

    @Override
    public void applyTransform(Matrix4d areaTransform) {
        // areaTransform sits between this prism's transform and its inverse, so the change is
        // applied to the local base vertices while location and rotations are left as they are.
        Matrix4d transform = getTransform().multiply(areaTransform).multiply(getTransform().inverse());
        base = map(base, v -> transform.transform3d(v));
        // Height becomes the z of the transformed top offset (0, 0, height), taken as a direction.
        height = transform.transform3d(new Vector3d(0, 0, height)).subtract(transform.transform3d(new Vector3d(0, 0, 0))).getZ();
    }

    @Override
    public void moveVertex(Vector3d start, Vector3d end) {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();

        Vector3d endLocal = inverseTransform.transform3d(end);

        // The normal and plane come from the base before either pass, so both passes project onto
        // the same original plane and moved points stay coplanar with the rest.
        Vector3d normal = getNormal(base);
        Plane3d plane = new Plane3d(base.get(0), normal);
        base = map(base,
                v -> transform.transform3d(v).equalsWithTolerance(start) ? plane.projectPoint(endLocal) : v);
        // This second pass runs on the output of the first and matches the top vertex above each
        // base vertex, height along the normal, against start.
        base = map(base,
                v -> transform.transform3d(v.add(normal.multiply(height))).equalsWithTolerance(start) ? plane.projectPoint(endLocal.add(normal.multiply(-height))) : v);
    }

    @Override
    public void moveFace(List<Vector3d> facePoints, Vector3d offset) {
        Matrix4d transform = getTransform();
        Matrix4d inverseTransform = transform.inverse();

        // The origin is transformed and subtracted so the translation cancels and only a direction
        // is left. For example, with location (5,0,0) and no rotation, offset (0,0,1) maps to
        // (-5,0,1) minus (-5,0,0), which gives (0,0,1).
        Vector3d offsetLocal = inverseTransform.transform3d(offset).subtract(inverseTransform.transform3d(new Vector3d(0, 0, 0)));

        Vector3d normal = getNormal(base);
        Plane3d plane = new Plane3d(base.get(0), normal);

        // A side face touches both caps, so it sets both flags. A base or top cap sets only one.
        boolean baseMoved = any(base, v -> any(facePoints, p -> transform.transform3d(v).equalsWithTolerance(p)));
        boolean topMoved = any(base, v -> any(facePoints, p -> transform.transform3d(v.add(normal.multiply(height))).equalsWithTolerance(p)));

        // Matched base vertices keep only the in-plane part of the offset. For example, with a
        // normal along z, offset (1,0,2) moves them by (1,0,0).
        base = map(base, v -> any(facePoints, p -> transform.transform3d(v).equalsWithTolerance(p)) ? plane.projectPoint(v.add(offsetLocal)) : v);

        if (baseMoved && !topMoved || !baseMoved && topMoved) {
            // This is the signed length of the offset along the normal: offset (1,0,2) with a
            // normal along z gives +2, and (0,0,-2) gives -2.
            double heightOffset = offsetLocal.project(normal).length();
            if (offsetLocal.dot(normal) < 0) {
                heightOffset *= -1;
            }
            if (topMoved) {
                height += heightOffset;
            } else {
                // When the base cap moves, the base shifts along the normal by the same amount and
                // height shrinks, so the top stays put. For example, with height 5 and the base
                // raised by 2, height becomes 3.
                height -= heightOffset;
                base = map(base, v -> v.add(offsetLocal.project(normal)));
            }
        }
    }

    @Override
    public List<Face> generateFaces() {
        var baseTransform = getTransform();
        var baseVertices = map(base, baseTransform::transform3d);
        var normal = getNormal(baseVertices);
        var topTransform = baseTransform.multiply(Matrix4d.translation(normal.multiply(height)));
        var topVertices = map(base, topTransform::transform3d);
        List<Face> faces = new ArrayList<>();
        faces.add(new Face(baseVertices, List.of(this), visible, false));
        // The top cap is reversed so its winding runs opposite to the base. The loop then adds one
        // quad per edge, and the modulo joins the last vertex to the first: with 4 vertices, i=3
        // uses top 3, top 0, base 0 and base 3, giving 6 faces in all.
        faces.add(new Face(reverse(topVertices), List.of(this), visible, false));
        for (int i = 0; i < baseVertices.size(); i++) {
            List<Vector3d> vertices = List.of(
                    topVertices.get(i),
                    topVertices.get((i + 1) % baseVertices.size()),
                    baseVertices.get((i + 1) % baseVertices.size()),
                    baseVertices.get(i));
            faces.add(new Face(vertices, List.of(this), visible, false));
        }
        return faces;
    }

    public List<Vector3d> getBase() {
        return base;
    }

    public void setBase(List<Vector3d> base) {
        this.base = base;
    }

    public Mesh toMesh() {
        Mesh mesh = new Mesh();
        mesh.setFaces(map(generateExternalFaces(), Face::getPoints));
        return mesh;
    }

    public Block toBlock() {

        Block block = new Block();
        // Only x and y of the local base are kept. The first base vertex's z is folded into the
        // block's location instead.
        block.setPoints(map(base, v -> new Vector2d(v.getX(), v.getY())));

        block.setLocation(this.location.add(new Vector3d(0, 0, base.get(0).getZ())));


        block.setHeight(height);
        return block;
    }

    public void load(Element prismElement) {
        // A missing attribute makes the parse calls throw, and a missing Base or Vertices child
        // causes a NullPointerException. base is replaced outright, not appended to.
        this.id = Long.parseLong(prismElement.getAttributeValue("id"));
        this.name = prismElement.getAttributeValue("name");

        Element baseElement = prismElement.getChild("Base");
        List<Vector3d> baseVertices = new ArrayList<>();
        Element verticesElement = baseElement.getChild("Vertices");
        for (Element vertexElement : verticesElement.getChildren("Vertex")) {
            double x = Double.parseDouble(vertexElement.getAttributeValue("x"));
            double y = Double.parseDouble(vertexElement.getAttributeValue("y"));
            double z = Double.parseDouble(vertexElement.getAttributeValue("z"));
            baseVertices.add(new Vector3d(x, y, z));
        }
        this.base = baseVertices;

        double locationX = Double.parseDouble(prismElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(prismElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(prismElement.getAttributeValue("locationZ"));
        this.location = new Vector3d(locationX, locationY, locationZ);

        this.rotationX = Double.parseDouble(prismElement.getAttributeValue("rotationX"));
        this.rotationY = Double.parseDouble(prismElement.getAttributeValue("rotationY"));
        this.rotationZ = Double.parseDouble(prismElement.getAttributeValue("rotationZ"));

        this.height = Double.parseDouble(prismElement.getAttributeValue("height"));
    }

    public void save(Element prismElement) {
        prismElement.setAttribute("id", String.valueOf(id));
        prismElement.setAttribute("name", name);

        // Each call appends a new Base child, and load reads only the first one. String.valueOf of
        // a double parses back to the same value.
        Element baseElement = new Element("Base");
        Element verticesElement = new Element("Vertices");
        for (Vector3d vertex : base) {
            Element vertexElement = new Element("Vertex");
            vertexElement.setAttribute("x", String.valueOf(vertex.getX()));
            vertexElement.setAttribute("y", String.valueOf(vertex.getY()));
            vertexElement.setAttribute("z", String.valueOf(vertex.getZ()));
            verticesElement.addContent(vertexElement);
        }
        baseElement.addContent(verticesElement);
        prismElement.addContent(baseElement);

        prismElement.setAttribute("locationX", String.valueOf(location.getX()));
        prismElement.setAttribute("locationY", String.valueOf(location.getY()));
        prismElement.setAttribute("locationZ", String.valueOf(location.getZ()));

        prismElement.setAttribute("rotationX", String.valueOf(rotationX));
        prismElement.setAttribute("rotationY", String.valueOf(rotationY));
        prismElement.setAttribute("rotationZ", String.valueOf(rotationZ));

        prismElement.setAttribute("height", String.valueOf(height));
    }
}

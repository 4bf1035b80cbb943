/*
 * Holds a free-form building element as polygonal faces whose vertices are stored in local space,
 * plus a location and three rotation angles that place them in the world. getTransform builds the
 * local-to-world matrix. generateFaces applies it, while moveVertex, moveFace and applyTransform
 * use it or its inverse to turn world-space edits into changes to the stored vertices. Edits that
 * bend a face out of its plane replace it with the Triangulator's pieces.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.canvas3d.Triangulator;
import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class Mesh extends BuildingItem implements HasLocation, HasRotation, HasId {
    private long id;
    private String name = "Mesh";
    private Vector3d location = new Vector3d();
    private double rotationX = 0;
    private double rotationY = 0;
    private double rotationZ = 0;
    /**
     * Each inner list is one face's vertices in order; consecutive vertices form edges and the
     * last joins back to the first.
     */
    private List<List<Vector3d>> faces = new ArrayList<>();

    public Mesh() {
        // Takes the current nextId as this mesh's id, then advances the counter.
        this(nextId++);
    }

    public Mesh(long id) {
        this.id = id;
    }

    /**
     * The copy gets a fresh id. Each face goes through ArrayList's copy constructor, so the face
     * lists are new, but the Vector3d instances and the location object are the same ones.
     */
    public Mesh(Mesh original) {
        this.id = nextId++;
        this.name = original.name;
        this.location = original.location;
        this.rotationX = original.rotationX;
        this.rotationY = original.rotationY;
        this.rotationZ = original.rotationZ;
        this.faces = ListFunctions.map(original.faces, ArrayList::new);
    }

    /**
     * All vertices are gathered once before any face is rebuilt, so every face is tested against
     * the vertex set as it was at the start.
     */
    public void intersectFaces() {
        List<Vector3d> points = ListFunctions.flatMap(faces, f -> f);
        faces = ListFunctions.map(faces, f -> intersectFace(f, points));
    }

    /**
     * Emits each edge's start v1, then the candidate points on that edge, sorted nearest to v1
     * first; v2 is left out because it starts the next edge. For an edge from (0,0,0) to (10,0,0)
     * with points at x=7 and x=3, the face gains 3 then 7.
     */
    private List<Vector3d> intersectFace(List<Vector3d> face, List<Vector3d> points) {
        List<Vector3d> result = new ArrayList<>();
        for (int i = 0; i < face.size(); i++) {
            Vector3d v1 = face.get(i);
            Vector3d v2 = face.get((i + 1) % face.size());
            List<Vector3d> containedPoints = new ArrayList<>();
            for (Vector3d p : points) {
                if (pointOnEdge(p, v1, v2)) {
                    containedPoints.add(p);
                }
            }
            containedPoints = ListFunctions.sortBy(containedPoints, p -> p.subtract(v1).length());
            result.add(v1);
            result.addAll(containedPoints);
        }
        return result;
    }

    /**
     * Points within 0.1 of either end count as the endpoints and are rejected. Otherwise p lies on
     * the edge when p-v1 and v2-p are parallel: for v1=(0,0,0), v2=(10,0,0), p=(4,0,0) these are
     * (4,0,0) and (6,0,0).
     */
    private static boolean pointOnEdge(Vector3d p, Vector3d v1, Vector3d v2) {
        if (p.equalsWithTolerance(v1, 0.1)) {
            return false;
        }
        if (p.equalsWithTolerance(v2, 0.1)) {
            return false;
        }
        Vector3d a = p.subtract(v1);
        Vector3d b = v2.subtract(p);
        return a.isParallelTo(b);
    }

    @Override
    public void moveVertex(Vector3d oldLocation, Vector3d newLocation) {
        Matrix4d transform = getTransform();
        Matrix4d inv = transform.inverse();
        // Both positions are brought into local space, where the stored vertices are matched.
        Vector3d newLocationLocal = inv.transform3d(newLocation);
        oldLocation = inv.transform3d(oldLocation);
        List<List<Vector3d>> newFaces = new ArrayList<>();
        for (List<Vector3d> face : faces) {
            List<Vector3d> newFace = movePoint(face, oldLocation, newLocationLocal);
            if (isPlanar(newFace)) {
                newFaces.add(newFace);
            } else {
                // If the moved face is not planar, the unmoved face is triangulated and the vertex
                // is moved in each piece, which is stored instead.
                Triangulator triangulator = new Triangulator();
                for (List<Vector3d> t : triangulator.triangulate(face, List.of())) {
                    newFaces.add(movePoint(t, oldLocation, newLocationLocal));
                }
            }
        }
        faces = newFaces;
    }

    @Override
    public void moveFace(List<Vector3d> faceLocation, Vector3d offset) {
        Matrix4d transform = getTransform();
        Matrix4d inv = transform.inverse();
        // Subtracting the image of the origin cancels the inverse's translation, leaving only
        // rotation. With location (5,0,0) and no rotation, (1,0,0) maps to (-4,0,0) and the origin
        // to (-5,0,0), giving (1,0,0).
        Vector3d offsetLocal = inv.transform3d(offset).subtract(inv.transform3d(new Vector3d(0, 0, 0)));
        List<List<Vector3d>> newFaces = new ArrayList<>();
        for (List<Vector3d> face : faces) {
            // Matching is in world space against every face, so neighbours sharing a vertex with
            // the moved face get it shifted too.
            List<Vector3d> points = ListFunctions.select(face, p -> ListFunctions.any(faceLocation, fp -> transform.transform3d(p).equalsWithTolerance(fp)));
            List<Vector3d> newFace = ListFunctions.map(face, p -> points.contains(p) ? p.add(offsetLocal) : p);
            if (isPlanar(newFace)) {
                newFaces.add(newFace);
            } else {
                Triangulator triangulator = new Triangulator();
                for (List<Vector3d> t : triangulator.triangulate(face, List.of())) {
                    List<Vector3d> trianglePoints = ListFunctions.select(t, p -> ListFunctions.any(faceLocation, fp -> transform.transform3d(p).equalsWithTolerance(fp)));
                    newFace = ListFunctions.map(t, p -> trianglePoints.contains(p) ? p.add(offsetLocal) : p);
                    newFaces.add(newFace);
                }
            }
        }
        faces = newFaces;
    }

    /**
     * Every vertex within the default tolerance of oldLocation is replaced.
     */
    private static List<Vector3d> movePoint(List<Vector3d> face, Vector3d oldLocation, Vector3d newLocation) {
        return ListFunctions.map(face, p -> p.equalsWithTolerance(oldLocation) ? newLocation : p);
    }

    /**
     * Takes the plane through the first point with the normal GeomUtil.getNormal gives for the
     * list, and accepts the face if every point's pointDistance is under 0.001. An empty list
     * fails at get(0).
     */
    private static boolean isPlanar(List<Vector3d> points) {
        Plane3d plane = new Plane3d(points.get(0), GeomUtil.getNormal(points));
        return ListFunctions.all(points, p -> plane.pointDistance(p) < 0.001);
    }

    /**
     * Each edge is compared in both directions with every edge of every face, itself included. A
     * match means the endpoint distances sum to under 0.01. The self-match counts 1, so 2 means
     * exactly one neighbouring edge. A cube passes; a lone square fails. No faces gives true.
     */
    public boolean isEnclosed() {
        for (List<Vector3d> face : faces) {
            for (int i = 0; i < face.size(); i++) {
                Vector3d a1 = face.get(i);
                Vector3d a2 = face.get((i + 1) % face.size());
                int matchCount = 0;
                for (List<Vector3d> face2 : faces) {
                    for (int j = 0; j < face2.size(); j++) {
                        Vector3d b1 = face2.get(j);
                        Vector3d b2 = face2.get((j + 1) % face2.size());
                        if (a1.subtract(b1).length() + a2.subtract(b2).length() < 0.01) {
                            matchCount++;
                        } else if (a2.subtract(b1).length() + a1.subtract(b2).length() < 0.01) {
                            matchCount++;
                        }
                    }
                }
                if (matchCount != 2) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Mesh clone() {
        return new Mesh(this);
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

    /**
     * Rotations are stored in degrees and composed X, Y, Z, then the translation by location.
     */
    private Matrix4d getTransform() {
        return Matrix4d.identity()
            .multiply(Matrix4d.rotationX(Math.toRadians(rotationX)))
            .multiply(Matrix4d.rotationY(Math.toRadians(rotationY)))
            .multiply(Matrix4d.rotationZ(Math.toRadians(rotationZ)))
            .multiply(Matrix4d.translation(location))
            ;
    }

    @Override
    public void applyTransform(Matrix4d transform) {
        // Wrapping the given transform between the mesh transform and its inverse applies it to
        // the local vertices, while location and rotation stay unchanged.
        Matrix4d m = getTransform().multiply(transform).multiply(getTransform().inverse());
        faces = ListFunctions.map(faces, f -> ListFunctions.map(f, p -> m.transform3d(p)));
    }

    @Override
    public List<Face> generateFaces() {
        Matrix4d m = getTransform();
        // Each face becomes a world-space Face owned by this mesh; stored vertices are untouched.
        return ListFunctions.map(faces, f -> new Face(ListFunctions.map(f, p -> m.transform3d(p)), List.of(this), visible, false));
    }

    public List<List<Vector3d>> getFaces() {
        return faces;
    }

    public void setFaces(List<List<Vector3d>> faces) {
        this.faces = faces;
    }

    /**
     * Each Polygon gets this mesh's placement and a copied point list; the location object is
     * shared.
     */
    public List<Polygon> toPolygons() {
        List<Polygon> result = new ArrayList<>();
        for (List<Vector3d> f : faces) {
            Polygon p = new Polygon();
            p.setLocation(location);
            p.setRotationX(rotationX);
            p.setRotationY(rotationY);
            p.setRotationZ(rotationZ);
            p.setPoints(new ArrayList<>(f));
            result.add(p);
        }
        return result;
    }

    /**
     * A missing or non-numeric attribute makes the parse throw, and a missing Faces or Vertices
     * child gives null from getChild. Id, name and faces are assigned first, so a later failure
     * leaves them replaced.
     */
    public void load(Element meshElement) {
        id = Long.parseLong(meshElement.getAttributeValue("id"));
        name = meshElement.getAttributeValue("name");
        List<List<Vector3d>> locations = new ArrayList<>();
        Element facesElement = meshElement.getChild("Faces");
        for (Element faceElement : facesElement.getChildren("Face")) {
            List<Vector3d> faceLocations = new ArrayList<>();
            Element verticesElement = faceElement.getChild("Vertices");
            for (Element vertexElement : verticesElement.getChildren("Vertex")) {
                double vx = Double.parseDouble(vertexElement.getAttributeValue("x"));
                double vy = Double.parseDouble(vertexElement.getAttributeValue("y"));
                double vz = Double.parseDouble(vertexElement.getAttributeValue("z"));
                faceLocations.add(new Vector3d(vx, vy, vz));
            }
            locations.add(faceLocations);
        }
        this.faces = locations;
        double locationX = Double.parseDouble(meshElement.getAttributeValue("locationX"));
        double locationY = Double.parseDouble(meshElement.getAttributeValue("locationY"));
        double locationZ = Double.parseDouble(meshElement.getAttributeValue("locationZ"));
        location = new Vector3d(locationX, locationY, locationZ);
        rotationX = Double.parseDouble(meshElement.getAttributeValue("rotationX"));
        rotationY = Double.parseDouble(meshElement.getAttributeValue("rotationY"));
        rotationZ = Double.parseDouble(meshElement.getAttributeValue("rotationZ"));
    }

    /**
     * Each call appends another Faces child, so it needs a fresh element; load reads only the
     * first.
     */
    public void save(Element meshElement) {
        meshElement.setAttribute("id", String.valueOf(id));
        meshElement.setAttribute("name", name);
        Element facesElement = new Element("Faces");
        for (List<Vector3d> faceLocations : faces) {
            Element faceElement = new Element("Face");
            Element verticesElement = new Element("Vertices");
            for (Vector3d vertex : faceLocations) {
                Element vertexElement = new Element("Vertex");
                vertexElement.setAttribute("x", String.valueOf(vertex.getX()));
                vertexElement.setAttribute("y", String.valueOf(vertex.getY()));
                vertexElement.setAttribute("z", String.valueOf(vertex.getZ()));
                verticesElement.addContent(vertexElement);
            }
            faceElement.addContent(verticesElement);
            facesElement.addContent(faceElement);
        }
        meshElement.addContent(facesElement);
        meshElement.setAttribute("locationX", String.valueOf(location.getX()));
        meshElement.setAttribute("locationY", String.valueOf(location.getY()));
        meshElement.setAttribute("locationZ", String.valueOf(location.getZ()));
        meshElement.setAttribute("rotationX", String.valueOf(rotationX));
        meshElement.setAttribute("rotationY", String.valueOf(rotationY));
        meshElement.setAttribute("rotationZ", String.valueOf(rotationZ));
    }
}

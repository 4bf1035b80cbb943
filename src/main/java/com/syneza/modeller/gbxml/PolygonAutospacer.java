/*
 * Groups the building's faces into closed spaces by walking from face to face across shared edges.
 * Each walk starts from a face whose normal has an absolute z above 0.5. At every edge it picks
 * the neighbour with the smallest interior angle, and a reversed flag records which side of each
 * face is being walked. Points match with tolerance, and edges match in either direction. A set of
 * visited face sides is shared by all walks, so a side claimed by an earlier space makes a later
 * walk fail and contribute nothing.
 */
package com.syneza.modeller.gbxml;

import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.building.Building;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects spaces given a set of polygon faces.
 */
public class PolygonAutospacer {
    private final List<List<Vector3d>> faces;

    public PolygonAutospacer(Building building) {
        // Faces are captured once here; later changes to the building are not seen.
        this.faces = ListFunctions.map(building.getFaces(), Face::getPoints);
    }

    /**
     * Measures how far face2 turns away from face1 around their shared edge, from the side given
     * by face1Reversed, and returns a value in the range 0 to 2π. The angle between the two
     * normals is mirrored to the reflex value when face2 bends away from the exterior side.
     */
    public double interiorAngle(List<Vector3d> face1, List<Vector3d> face2, boolean face1Reversed) {
        final Vector3d exteriorVector = GeomUtil.getNormal(face1);
        Vector3d exterior = face1Reversed ? exteriorVector.reverse() : exteriorVector;
        // an edge with normal pointing @ inside of the space
        Edge edge = getSharedEdge(face1, face2);
        Vector3d edgeVector = edge.end.subtract(edge.start);
        // Crossing the edge with face2's normal gives a vector in face2's plane that is
        // perpendicular to the edge; flipping it when face2 runs the edge end-to-start makes it
        // independent of face2's winding.
        Vector3d interiorVector = edgeVector.cross(GeomUtil.getNormal(face2));
        if (reversedIn(face2, edge)) {
            interiorVector = interiorVector.reverse();
        }
        // The edge is built from face1's own vertices, so this is normally decided by face2
        // running the edge opposite to face1.
        boolean reversed = reversedIn(face1, edge) ^ reversedIn(face2, edge);
        double angle = angleBetween(GeomUtil.getNormal(face1), reversed ? GeomUtil.getNormal(face2).reverse() : GeomUtil.getNormal(face2));
        // For example, a normal angle of π/2 gives π/2 when the in-plane vector points to the
        // exterior side, and 3π/2 otherwise.
        return interiorVector.dot(exterior) > 0 ? angle : 2 * Math.PI - angle;
    }

    /**
     * Depth-first walk from one face side using an explicit stack. A per-walk set stops the walk
     * from revisiting a face. The returned faces form the space, or an empty set if a conflict
     * aborts the walk.
     */
    private Set<List<Vector3d>> detectSpace(List<Vector3d> face, boolean initialFaceReversed, Set<FaceAndReversed> allUsed) {
        final Set<List<Vector3d>> faces = new HashSet<>();
        final Set<List<Vector3d>> used = new HashSet<>();
        // Stack of faces that still need to be visited
        final List<FaceAndReversed> stack = new ArrayList<>(List.of(new FaceAndReversed(face, initialFaceReversed)));
        while (!stack.isEmpty()) {
            final FaceAndReversed side = stack.remove(stack.size() - 1);
            if (used.contains(side.face)) {
                // Already visited this face
                continue;
            }
            used.add(side.face);
            // A side already claimed by an earlier walk means this region was already found from
            // another floor, so the walk reports failure.
            if (allUsed.contains(side)) {
                // Already visited on this side by an earlier space
                return Set.of(); // failed
            }
            allUsed.add(side);
            faces.add(side.face);
            // Find all edges of the current face
            for (Edge edge : getEdges(side.face)) {
                // Find faces adjacent to each edge
                final Set<List<Vector3d>> adjacentFaces = getAdjacentFaces(edge);
                adjacentFaces.remove(side.face); // Do not consider the current face itself
                // Choose the face with the smallest angle
                final List<Vector3d> nextFace = ListFunctions.minBy(adjacentFaces, f -> interiorAngle(side.face, f, side.reversed));
                if (nextFace == null) {
                    continue; // No other face on this edge
                }
                // Neighbours that run the edge opposite to the current face keep its flag, and
                // neighbours running it the same way get the opposite flag; e.g. false and true
                // gives (true^true)^reversed, which is reversed unchanged.
                boolean nextFaceReversed = (!reversedIn(side.face, edge) ^ reversedIn(nextFace, edge)) ^ side.reversed;
                stack.add(new FaceAndReversed(nextFace, nextFaceReversed));
            }
        }
        return faces;
    }

    /**
     * Record equality uses the face's points and the flag, so the two sides of one face count as
     * different entries in allUsed.
     */
    record FaceAndReversed(List<Vector3d> face, boolean reversed) {
    }

    public Set<Set<List<Vector3d>>> detectSpaces() {
        final List<List<Vector3d>> floors = ListFunctions.select(faces, (f) -> Math.abs(GeomUtil.getNormal(f).getZ()) > 0.5);
        Set<List<Vector3d>> usedFloors = new HashSet<>();
        Set<Set<List<Vector3d>>> spaces = new HashSet<>();
        Set<FaceAndReversed> allUsed = new HashSet<>();
        for (List<Vector3d> floor : floors) {
            if (usedFloors.contains(floor)) {
                continue;
            }
            // The walk starts with the reversed flag set when the floor's normal points up.
            Set<List<Vector3d>> space = detectSpace(floor, GeomUtil.getNormal(floor).getZ() > 0, allUsed);
            if (!space.isEmpty()) {
                spaces.add(space);
            }
        }
        return spaces;
    }

    private Collection<? extends List<Vector3d>> findSpaceFloors(List<List<Vector3d>> facesInSpace) {
        return null;
    }

    private Set<List<Vector3d>> getAdjacentFaces(Edge edge) {
        return new HashSet<>(ListFunctions.select(faces, (f) -> isAdjacent(f, edge)));
    }

    public boolean isAdjacent(List<Vector3d> face, Edge edge) {
        // Checks every edge, including the closing one from the last point to the first, in both
        // directions.
        for (int i = 0; i < face.size(); i++) {
            Vector3d a = face.get(i);
            Vector3d b = face.get((i + 1) % face.size());
            if (a.equalsWithTolerance(edge.end) && b.equalsWithTolerance(edge.start)) {
                return true;
            }
            if (a.equalsWithTolerance(edge.start) && b.equalsWithTolerance(edge.end)) {
                return true;
            }
        }
        return false;
    }

    private List<Edge> getEdges(List<Vector3d> face) {
        final List<Edge> edges = new ArrayList<>();
        // A face with n points yields n edges, the last one closing the loop back to the first
        // point.
        for (int i = 0; i < face.size(); i++) {
            Vector3d a = face.get(i);
            Vector3d b = face.get((i + 1) % face.size());
            edges.add(new Edge(a, b));
        }
        return edges;
    }

    private double angleBetween(Vector3d a, Vector3d b) {
        return a.getAngle(b);
    }

    /**
     * @return true if the face runs along the edge from its end to its start
     */
    private boolean reversedIn(List<Vector3d> face1, Edge edge) {
        // The first edge that matches in either direction decides the result; a face that lacks
        // the edge throws.
        for (int i = 0; i < face1.size(); i++) {
            Vector3d a = face1.get(i);
            Vector3d b = face1.get((i + 1) % face1.size());
            if (a.equalsWithTolerance(edge.end) && b.equalsWithTolerance(edge.start)) {
                return true;
            }
            if (a.equalsWithTolerance(edge.start) && b.equalsWithTolerance(edge.end)) {
                return false;
            }
        }
        throw new IllegalArgumentException("Can't find edge");
    }

    private Edge getSharedEdge(List<Vector3d> face1, List<Vector3d> face2) {
        // Returns the first shared edge found, in face1's direction whichever way face2 runs it;
        // faces that share no edge throw.
        for (int i = 0; i < face1.size(); i++) {
            Vector3d a = face1.get(i);
            Vector3d b = face1.get((i + 1) % face1.size());
            for (int j = 0; j < face2.size(); j++) {
                Vector3d c = face2.get(j);
                Vector3d d = face2.get((j + 1) % face2.size());
                if (a.equalsWithTolerance(c) && b.equalsWithTolerance(d)) {
                    return new Edge(a, b);
                }
                if (a.equalsWithTolerance(d) && b.equalsWithTolerance(c)) {
                    return new Edge(a, b);
                }
            }
        }
        throw new IllegalArgumentException("No shared edge");
    }

    record Edge(Vector3d start, Vector3d end) {}

}

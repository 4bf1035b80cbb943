/*
 * Models a straight wall between two 2D vertices. It carries openings whose position is a fraction
 * of the wall length, measured from the start. splitWall and mergeWalls build new walls and
 * rescale those fractions so each opening keeps its distance along the line. applyTransform moves
 * the endpoints through a 3D matrix. load and save use jdom attributes plus an optional Openings
 * child.
 */
package com.syneza.modeller.model.building;

import static com.gsl.gwt.shared.util.ListFunctions.map;
import static com.gsl.gwt.shared.util.ListFunctions.sortBy;

import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom2.Element;

public class Wall extends BuildingItem implements HasChildren {

    private Vertex2d startVertex;
    private Vertex2d endVertex;
    private List<Opening> openings = new ArrayList<>();

    public Wall() {
    }

    /**
     * The copy gets new vertex objects at the same positions and copied openings, so it shares no
     * vertex with other walls.
     */
    public Wall(Wall wall) {
        this.startVertex = new Vertex2d(wall.startVertex.getPosition());
        this.endVertex = new Vertex2d(wall.endVertex.getPosition());
        this.openings = map(wall.openings, Opening::new);
    }

    /**
     * The vertices are stored as given, so several walls may hold the same Vertex2d.
     */
    public Wall(Vertex2d startVertex, Vertex2d endVertex) {
        this.startVertex = startVertex;
        this.endVertex = endVertex;
    }

    public Wall(Vector2d startPosition, Vector2d endPosition) {
        this(new Vertex2d(startPosition), new Vertex2d(endPosition));
    }

    @Override
    public Wall clone() {
        return new Wall(this);
    }

    public Vector2d getStartPosition() {
        return startVertex.getPosition();
    }

    public Vector2d getEndPosition() {
        return endVertex.getPosition();
    }

    public Vertex2d getStartVertex() {
        return startVertex;
    }

    public Vertex2d getEndVertex() {
        return endVertex;
    }

    public void setStartVertex(Vertex2d startVertex) {
        this.startVertex = startVertex;
    }

    public void setEndVertex(Vertex2d endVertex) {
        this.endVertex = endVertex;
    }

    public void addOpening(Opening opening) {
        this.openings.add(opening);
    }

    public List<Opening> getOpenings() {
        return openings;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach this wall.
     */
    public void setOpenings(List<Opening> openings) {
        this.openings = new ArrayList<>(openings);
    }

    public double getLength() {
        return getStartPosition().subtract(getEndPosition()).length();
    }

    /**
     * Each endpoint is lifted to 3D, transformed and dropped back to 2D. The vertex objects are
     * replaced rather than changed, so other walls holding the old vertices are not moved, and
     * openings stay as they are.
     */
    @Override
    public void applyTransform(Matrix4d transform) {
        this.startVertex = new Vertex2d(new Vector2d(transform.transform3d(new Vector3d(startVertex.getPosition()))));
        this.endVertex = new Vertex2d(new Vector2d(transform.transform3d(new Vector3d(endVertex.getPosition()))));
    }

    public static List<Wall> splitWall(Wall wall, List<Vector2d> intersections) {
        if (intersections.isEmpty()) {
            // With no intersections, the original wall object is returned, not a copy.
            return List.of(wall);
        }

        Vector3d vector = new Vector3d(wall.getEndPosition().subtract(wall.getStartPosition()));
        // Intersections are sorted by their distance from the start, measured along the wall
        // direction.
        List<Vector2d> sortedIntersections = sortBy(intersections, v -> new Vector3d(v.subtract(wall.getStartPosition())).project(vector).length());

        List<Vector2d> points = new ArrayList<>();
        points.add(wall.getStartPosition());
        points.addAll(sortedIntersections);
        points.add(wall.getEndPosition());

        List<Wall> newWalls = new ArrayList<>();

        double wallLength = wall.getLength();
        double addedWallLength = 0;
        Set<Opening> remainingOpenings = new HashSet<>(wall.getOpenings());

        for (int i = 0; i < points.size() - 1; i++) {
            Vector2d a = points.get(i);
            Vector2d b = points.get(i + 1);
            double newWallLength = a.subtract(b).length();
            // Pieces shorter than 1e-4, such as an intersection on an endpoint or a duplicate
            // intersection, are skipped and add nothing to addedWallLength.
            if (newWallLength > 1e-4) {
                Wall newWall = new Wall(a, b);
                newWalls.add(newWall);
                // The loop iterates over a copy because placed openings are removed from
                // remainingOpenings inside it.
                for (Opening opening : new ArrayList<>(remainingOpenings)) {
                    // The old fraction becomes an absolute distance, which is then rebased onto
                    // this piece. For example, on a wall of length 10 split at 4, position 0.65
                    // gives (6.5-0)/4 > 1 on the first piece and (6.5-4)/6 ≈ 0.417 on the second.
                    double newOpeningPosition = ((opening.getPosition() * wallLength) - addedWallLength) / newWallLength;
                    // Both bounds are inclusive, so an opening exactly at a split point goes to
                    // the earlier piece and is then removed, which places it only once.
                    if (newOpeningPosition >= 0 && newOpeningPosition <= 1) {
                        Opening newOpening = new Opening(opening);
                        newOpening.setPosition(newOpeningPosition);
                        newWall.getOpenings().add(newOpening);
                        remainingOpenings.remove(opening);
                    }
                }
                addedWallLength += newWallLength;
            }
        }

        return newWalls;
    }

    /**
     * This assumes wall2 starts where wall1 ends, because wall1's length is used as the offset for
     * wall2's openings. The vertex objects themselves are reused.
     */
    public static Wall mergeWalls(Wall wall1, Wall wall2) {
        Wall newWall = new Wall();

        newWall.setStartVertex(wall1.getStartVertex());
        newWall.setEndVertex(wall2.getEndVertex());

        for (Opening opening : wall1.getOpenings()) {
            Opening newOpening = new Opening(opening);
            newOpening.setPosition((opening.getPosition() * wall1.getLength()) / newWall.getLength());
            newWall.addOpening(newOpening);
        }

        for (Opening opening : wall2.getOpenings()) {
            Opening newOpening = new Opening(opening);
            // For example, with walls of length 4 and 6 in line and an opening at 0.5 on wall2,
            // the result is (3+4)/10 = 0.7.
            newOpening.setPosition((opening.getPosition() * wall2.getLength() + wall1.getLength()) / newWall.getLength());
            newWall.addOpening(newOpening);
        }

        return newWall;
    }

    public void load(Element wallElement) {
        double startX = Double.parseDouble(wallElement.getAttributeValue("startX"));
        double startY = Double.parseDouble(wallElement.getAttributeValue("startY"));
        this.startVertex = new Vertex2d(startX, startY);

        double endX = Double.parseDouble(wallElement.getAttributeValue("endX"));
        double endY = Double.parseDouble(wallElement.getAttributeValue("endY"));
        this.endVertex = new Vertex2d(endX, endY);

        // The Openings child is optional, and without it the wall gets an empty list. Missing
        // coordinate attributes make parseDouble throw.
        Element openingsElement = wallElement.getChild("Openings");
        List<Opening> openings = new ArrayList<>();
        if (openingsElement != null) {
            for (Element openingElement : openingsElement.getChildren("Opening")) {
                Opening opening = new Opening();
                opening.load(openingElement);
                openings.add(opening);
            }
        }
        this.openings = openings;
    }

    public void save(Element wallElement) {
        wallElement.setAttribute("startX", String.valueOf(this.startVertex.getX()));
        wallElement.setAttribute("startY", String.valueOf(this.startVertex.getY()));
        wallElement.setAttribute("endX", String.valueOf(this.endVertex.getX()));
        wallElement.setAttribute("endY", String.valueOf(this.endVertex.getY()));

        // Openings is written only when non-empty, which matches load's null check.
        if (!this.openings.isEmpty()) {
            Element openingsElement = new Element("Openings");
            for (Opening opening : this.openings) {
                Element openingElement = new Element("Opening");
                opening.save(openingElement);
                openingsElement.addContent(openingElement);
            }
            wallElement.addContent(openingsElement);
        }
    }

    @Override
    public Collection<? extends BuildingItem> getChildren() {
        // This returns the live list, so changes through it alter this wall's openings.
        return openings;
    }

    @Override
    public String toString() {
        return getStartPosition() + " - " + getEndPosition() + " - " + openings;
    }
}

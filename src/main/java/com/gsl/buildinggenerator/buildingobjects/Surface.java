/*
 * Holds one surface polygon for the gbXML writer: its type, id, vertices, openings and an optional
 * construction reference. Unlike Opening, the type can still be changed after construction. Spaces
 * and the building's shade list share Surface objects by reference, and the converter tells them
 * apart by identity, so one object becomes one written surface.
 */
package com.gsl.buildinggenerator.buildingobjects;

import com.gsl.gwt.shared.geom.Point3d;

import java.util.ArrayList;
import java.util.List;

/**
 * A planar polygon with a gbXML surface type and optional openings.
 */
public class Surface {

    /**
     * The constant names are the gbXML surfaceType strings.
     */
    public enum SurfaceType {
        InteriorWall, ExteriorWall, Roof, InteriorFloor, ExposedFloor, Shade, UndergroundWall, UndergroundSlab,
        Ceiling, Air, UndergroundCeiling, RaisedFloor, SlabOnGrade, FreestandingColumn, EmbeddedColumn
    }

    private SurfaceType type;
    private String id;
    /**
     * Starts empty, so getPoint throws IndexOutOfBoundsException until points are set.
     */
    private List<Point3d> points = new ArrayList<>();
    private final List<Opening> openings = new ArrayList<>();
    private String constructionIdRef;

    public Surface(SurfaceType type) {
        this.type = type;
    }

    public SurfaceType getType() {
        return type;
    }

    public void setType(SurfaceType type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Vertices in order, without a closing duplicate of the first.
     */
    public List<Point3d> getPoints() {
        return points;
    }

    public void setPoints(List<Point3d> points) {
        // Keeps the given list itself rather than a copy.
        this.points = points;
    }

    /**
     * A point on the surface plane: the first vertex.
     */
    public Point3d getPoint() {
        return points.get(0);
    }

    public void addOpening(Opening opening) {
        // Openings are written in the order they are added, and nothing stops the same opening
        // from being added twice.
        openings.add(opening);
    }

    public List<Opening> getOpenings() {
        return openings;
    }

    /**
     * Null means no construction.
     */
    public String getConstructionIdRef() {
        return constructionIdRef;
    }

    public void setConstructionIdRef(String constructionIdRef) {
        this.constructionIdRef = constructionIdRef;
    }
}

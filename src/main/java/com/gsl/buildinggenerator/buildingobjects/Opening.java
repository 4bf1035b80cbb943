/*
 * Describes one opening for the gbXML writer. Its type is fixed at construction, while the id, the
 * vertices and the construction and window type references are set afterwards. The converter
 * writes the id and the type, writes each reference only when it is non-null, and writes the
 * vertices as a PolyLoop.
 */
package com.gsl.buildinggenerator.buildingobjects;

import com.gsl.gwt.shared.geom.Point3d;

import java.util.ArrayList;
import java.util.List;

/**
 * A window, door or other opening in a surface.
 */
public class Opening {

    /**
     * The constant names are the gbXML openingType strings.
     */
    public enum OpeningType {
        /**
         * The converter writes toString of the constant as it is, so renaming a constant changes
         * the output.
         */
        FixedWindow, OperableWindow, FixedSkylight, OperableSkylight, SlidingDoor, NonSlidingDoor, Air
    }

    private final OpeningType type;
    private String id;
    /**
     * Starts empty, so an opening that is never given points is written with an empty PolyLoop.
     */
    private List<Point3d> points = new ArrayList<>();
    private String constructionIdRef;
    private String windowTypeIdRef;

    public Opening(OpeningType type) {
        this.type = type;
    }

    public OpeningType getType() {
        return type;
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
        // Keeps the given list itself rather than a copy, so later edits to that list show in the
        // output.
        this.points = points;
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

    /**
     * Null means no window type.
     */
    public String getWindowTypeIdRef() {
        return windowTypeIdRef;
    }

    public void setWindowTypeIdRef(String windowTypeIdRef) {
        this.windowTypeIdRef = windowTypeIdRef;
    }
}

/*
 * Groups the surfaces that bound one space. The converter writes the space's id on a Space element
 * and on the AdjacentSpaceId of each of its surfaces.
 */
package com.gsl.buildinggenerator.buildingobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A space bounded by surfaces. A surface can belong to several spaces, for example an interior
 * wall shared by two rooms.
 */
public class Space {

    /**
     * This id is the only link from surfaces back to the space in the output, so two spaces with
     * the same id cannot be told apart there.
     */
    private String id;
    private final List<Surface> surfaces = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * No de-duplication: the same surface may be added more than once.
     */
    public void addSurface(Surface surface) {
        surfaces.add(surface);
    }

    /**
     * The live list; callers add and remove surfaces through it.
     */
    public List<Surface> getSurfaces() {
        return surfaces;
    }
}

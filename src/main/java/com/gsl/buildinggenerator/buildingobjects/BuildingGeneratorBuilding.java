/*
 * Holds one building's data until BuildingToGbxmlConverter writes it: a name, a description, an
 * ordered list of spaces, a list of shade surfaces and a unit flag. Spaces and shade surfaces are
 * only ever appended, and the getters hand out the live lists rather than copies.
 */
package com.gsl.buildinggenerator.buildingobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A building made of spaces, plus shade surfaces that belong to no space. Spaces and surfaces are
 * kept by reference, so changes made to them after they are added are seen by the converter.
 */
public class BuildingGeneratorBuilding {

    private final String name;
    /**
     * Free text written as the building description; an empty string means none.
     */
    private final String description;
    private final List<Space> spaces = new ArrayList<>();
    private final List<Surface> shadeSurfaces = new ArrayList<>();
    /**
     * Defaults to false, so the output declares Fahrenheit, feet and the other imperial units
     * unless setUseMetric(true) is called before conversion.
     */
    private boolean useMetric;

    public BuildingGeneratorBuilding(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Spaces are written in the order they are added.
     */
    public void addSpace(Space space) {
        spaces.add(space);
    }

    public List<Space> getSpaces() {
        // The live list, so adding to it directly has the same effect as addSpace.
        return spaces;
    }

    public void addShadeSurface(Surface surface) {
        // Shade surfaces are written after every space surface and get no AdjacentSpaceId.
        shadeSurfaces.add(surface);
    }

    public List<Surface> getShadeSurfaces() {
        return shadeSurfaces;
    }

    /**
     * Chooses the units declared in the output. Coordinates are written as given and are not
     * converted.
     */
    public void setUseMetric(boolean useMetric) {
        this.useMetric = useMetric;
    }

    public boolean isUseMetric() {
        return useMetric;
    }
}

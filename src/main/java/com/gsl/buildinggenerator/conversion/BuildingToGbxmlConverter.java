/*
 * Builds a JDOM tree in the gbXML namespace and prints it as indented text. The unit flag sets the
 * root attributes, and the Campus gets one Building with a Space element for each space. The
 * surfaces follow as children of Campus: first every surface reached through a space, written once
 * with its spaces as AdjacentSpaceId entries, then the shade surfaces with none. The ids Campus-1
 * and Building-1 are fixed, so each output holds exactly one campus and one building.
 */
package com.gsl.buildinggenerator.conversion;

import com.gsl.buildinggenerator.buildingobjects.BuildingGeneratorBuilding;
import com.gsl.buildinggenerator.buildingobjects.Opening;
import com.gsl.buildinggenerator.buildingobjects.Space;
import com.gsl.buildinggenerator.buildingobjects.Surface;
import com.gsl.gwt.shared.geom.Point3d;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Writes a building as gbXML text: Campus holds the Building with its Spaces, followed by every
 * Surface with its Openings. Constructions and materials are not written.
 */
public class BuildingToGbxmlConverter {

    /**
     * Every element is created through element(), so they all share this namespace, and it is
     * declared once on the root as the default namespace.
     */
    private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

    /**
     * Reads the building's lists at the moment of the call and builds a fresh tree each time, so
     * it can be called again after the building changes.
     */
    public String convert(BuildingGeneratorBuilding building) {
        boolean metric = building.isUseMetric();
        Element root = element("gbXML");
        root.setAttribute("version", "6.01");
        // String.valueOf writes true or false. The other unit attributes follow the same flag, so
        // the coordinates must already be in the units declared.
        root.setAttribute("useSIUnitsForResults", String.valueOf(metric));
        root.setAttribute("temperatureUnit", metric ? "C" : "F");
        root.setAttribute("lengthUnit", metric ? "Meters" : "Feet");
        root.setAttribute("areaUnit", metric ? "SquareMeters" : "SquareFeet");
        root.setAttribute("volumeUnit", metric ? "CubicMeters" : "CubicFeet");

        Element campus = element("Campus");
        campus.setAttribute("id", "Campus-1");
        root.addContent(campus);

        // The Building is written even when there are no spaces, because readers expect it
        Element buildingElement = element("Building");
        buildingElement.setAttribute("id", "Building-1");
        buildingElement.setAttribute("buildingType", "Unknown");
        addText(buildingElement, "Name", building.getName());
        addText(buildingElement, "Description", building.getDescription());
        campus.addContent(buildingElement);

        // A surface shared by several spaces is written once, listing each of its spaces. The map
        // relies on identity equality of Surface, and keeps the order in which surfaces are first seen.
        Map<Surface, Set<Space>> surfaceSpaces = new LinkedHashMap<>();
        for (Space space : building.getSpaces()) {
            Element spaceElement = element("Space");
            // A Space element carries only its id; the link to its surfaces is written on the
            // surfaces instead.
            spaceElement.setAttribute("id", space.getId());
            buildingElement.addContent(spaceElement);
            for (Surface surface : space.getSurfaces()) {
                // Example: an interior wall added to spaces A and B gives one Surface with
                // AdjacentSpaceId A, then B. The same wall added twice to A still lists A once,
                // because the value is a set. A surface that is in no space and not in the shade
                // list is never written.
                surfaceSpaces.computeIfAbsent(surface, s -> new LinkedHashSet<>()).add(space);
            }
        }

        // Surfaces come out in the order they are first met, walking the spaces in order and each
        // space's surfaces in order.
        surfaceSpaces.forEach((surface, spaces) -> campus.addContent(toElement(surface, spaces)));
        for (Surface surface : building.getShadeSurfaces()) {
            campus.addContent(toElement(surface, Set.of()));
        }

        // Format.getPrettyFormat indents the output and trims text, and the string starts with an
        // XML declaration.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(new Document(root));
    }

    private static Element toElement(Surface surface, Set<Space> spaces) {
        Element surfaceElement = element("Surface");
        surfaceElement.setAttribute("id", surface.getId());
        surfaceElement.setAttribute("surfaceType", surface.getType().toString());
        if (surface.getConstructionIdRef() != null) {
            surfaceElement.setAttribute("constructionIdRef", surface.getConstructionIdRef());
        }
        // Children are added in a fixed order: adjacent spaces first, then the geometry, then the
        // openings.
        for (Space space : spaces) {
            Element adjacentSpace = element("AdjacentSpaceId");
            adjacentSpace.setAttribute("spaceIdRef", space.getId());
            surfaceElement.addContent(adjacentSpace);
        }
        surfaceElement.addContent(toPlanarGeometry(surface.getPoints()));
        for (Opening opening : surface.getOpenings()) {
            surfaceElement.addContent(toElement(opening));
        }
        return surfaceElement;
    }

    private static Element toElement(Opening opening) {
        Element openingElement = element("Opening");
        openingElement.setAttribute("id", opening.getId());
        openingElement.setAttribute("openingType", opening.getType().toString());
        if (opening.getConstructionIdRef() != null) {
            openingElement.setAttribute("constructionIdRef", opening.getConstructionIdRef());
        }
        if (opening.getWindowTypeIdRef() != null) {
            openingElement.setAttribute("windowTypeIdRef", opening.getWindowTypeIdRef());
        }
        openingElement.addContent(toPlanarGeometry(opening.getPoints()));
        return openingElement;
    }

    /**
     * Points are written in the given order, without closing the loop.
     */
    private static Element toPlanarGeometry(List<Point3d> points) {
        Element polyLoop = element("PolyLoop");
        for (Point3d point : points) {
            Element cartesianPoint = element("CartesianPoint");
            // Writes three Coordinate children in x, y, z order; a reader can tell them apart only
            // by position.
            addText(cartesianPoint, "Coordinate", toText(point.getX()));
            addText(cartesianPoint, "Coordinate", toText(point.getY()));
            addText(cartesianPoint, "Coordinate", toText(point.getZ()));
            polyLoop.addContent(cartesianPoint);
        }
        return element("PlanarGeometry").addContent(polyLoop);
    }

    /**
     * Plain decimal notation, never the exponent form, whatever the locale.
     */
    private static String toText(double value) {
        // Example: 1.0E-5 becomes 0.000010 and 1.0E7 becomes 10000000, since valueOf goes through
        // Double.toString. A NaN or infinite value throws NumberFormatException.
        return BigDecimal.valueOf(value).toPlainString();
    }

    /**
     * Empty and null text adds nothing.
     */
    private static void addText(Element parent, String name, String text) {
        if (text != null && !text.isEmpty()) {
            parent.addContent(element(name).setText(text));
        }
    }

    private static Element element(String name) {
        return new Element(name, GBXMLNAMESPACE);
    }
}

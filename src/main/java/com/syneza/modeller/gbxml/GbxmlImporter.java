/*
 * Reads a gbXML stream with JDOM and loads it into the given building. Each Surface under a
 * Campus, and each Opening inside it, becomes a Polygon carrying its points, id, adjacent spaces,
 * type, construction and window type. Copies of the Construction, Material, WindowType and Layer
 * elements are gathered into a new gbXML element. Building items are set before constructions. A
 * wrong root element throws before either setter runs, so the building is left untouched in that
 * case.
 */
package com.syneza.modeller.gbxml;

import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.Polygon;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;

public class GbxmlImporter {
    /**
     * Every child lookup uses this namespace, so elements in any other namespace are not found.
     */
    private static Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");
    private final Building building;

    public GbxmlImporter(Building building) {
        this.building = building;
    }

    public void importGbxml(InputStream inputStream) throws IOException {
        try {
            final Document document = XmlUtil.createSaxBuilder().build(inputStream);
            final Element rootElement = document.getRootElement();
            building.setBuildingItems(importBuildingItems(rootElement));
            building.setConstructionsGbxml(importConstructionsGbxml(rootElement));
        } catch (JDOMException e) {
            // Parse failures are wrapped, so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    /**
     * Clones each element so the parsed document is not altered. The output holds all
     * Constructions first, then Materials, WindowTypes and Layers, each group in document order.
     */
    private Element importConstructionsGbxml(Element gbxml) {
        final Element constructionsGbxml = new Element("gbXML", GBXMLNAMESPACE);
        for (Element child : gbxml.getChildren("Construction", GBXMLNAMESPACE)) {
            final Element construction = child.clone();
            // A cloned Construction, Material or WindowType with no Name child gets one whose text
            // is its id attribute; the WindowType and Material loops repeat this rule.
            if (construction.getChild("Name", GBXMLNAMESPACE) == null) {
                Element name = new Element("Name", GBXMLNAMESPACE);
                name.setText(construction.getAttributeValue("id"));
                construction.addContent(name);
            }
            constructionsGbxml.addContent(construction);
        }
        for (Element child : gbxml.getChildren("Material", GBXMLNAMESPACE)) {
            final Element material = child.clone();
            if (material.getChild("Name", GBXMLNAMESPACE) == null) {
                Element name = new Element("Name", GBXMLNAMESPACE);
                name.setText(material.getAttributeValue("id"));
                material.addContent(name);
            }
            constructionsGbxml.addContent(material);
        }
        for (Element child : gbxml.getChildren("WindowType", GBXMLNAMESPACE)) {
            final Element windowType = child.clone();
            if (windowType.getChild("Name", GBXMLNAMESPACE) == null) {
                Element name = new Element("Name", GBXMLNAMESPACE);
                name.setText(windowType.getAttributeValue("id"));
                windowType.addContent(name);
            }
            constructionsGbxml.addContent(windowType);
        }
        // Layers are copied as they are, with no Name added.
        for (Element child : gbxml.getChildren("Layer", GBXMLNAMESPACE)) {
            constructionsGbxml.addContent(child.clone());
        }
        return constructionsGbxml;
    }

    /**
     * The root check compares only the local name, so the namespace does not affect it.
     */
    private List<? extends BuildingItem> importBuildingItems(Element rootElement) throws IOException {
        final List<BuildingItem> buildingItems = new ArrayList<>();
        // Ensure the root element is correct
        if (!rootElement.getName().equals("gbXML")) {
            throw new IOException("Invalid XML format: Root element is not 'gbXML'");
        }
        // Navigate to the Campus element
        for (Element campus : rootElement.getChildren("Campus", GBXMLNAMESPACE)) {
            // Only Surface elements directly under a Campus are read. Each surface's item is added
            // just before its own openings, so every opening follows its surface in the list.
            for (Element surface : campus.getChildren("Surface", GBXMLNAMESPACE)) {
                final Polygon surfacePolygon = new Polygon();
                surfacePolygon.setPoints(getSurfacePoints(surface));
                surfacePolygon.setGbxmlId(surface.getAttributeValue("id"));
                surfacePolygon.setGbxmlSpaces(getAdjacentSpaces(surface));
                // Attributes that are absent come back as null from JDOM and are stored as null.
                surfacePolygon.setGbxmlType(surface.getAttributeValue("surfaceType"));
                surfacePolygon.setGbxmlConstruction(surface.getAttributeValue("constructionIdRef"));
                surfacePolygon.setGbxmlWindowType(surface.getAttributeValue("windowTypeIdRef"));
                buildingItems.add(surfacePolygon);
                for (Element opening : surface.getChildren("Opening", GBXMLNAMESPACE)) {
                    final Polygon openingPolygon = new Polygon();
                    openingPolygon.setPoints(getSurfacePoints(opening));
                    openingPolygon.setGbxmlId(opening.getAttributeValue("id"));
                    // Spaces are taken from the parent surface; construction and window type from
                    // the opening element.
                    openingPolygon.setGbxmlSpaces(getAdjacentSpaces(surface));
                    // The opening keeps its parent surface's id, which links the two items.
                    openingPolygon.setGbxmlParentSurface(surface.getAttributeValue("id"));
                    openingPolygon.setGbxmlType(opening.getAttributeValue("openingType"));
                    openingPolygon.setGbxmlConstruction(opening.getAttributeValue("constructionIdRef"));
                    openingPolygon.setGbxmlWindowType(opening.getAttributeValue("windowTypeIdRef"));
                    buildingItems.add(openingPolygon);
                }
            }
        }
        return buildingItems;
    }

    /**
     * Reads each CartesianPoint under PlanarGeometry/PolyLoop in document order and takes its
     * first three Coordinate children as x, y and z. Non-numeric text throws
     * NumberFormatException, and fewer than three coordinates throws IndexOutOfBoundsException.
     */
    private static List<Vector3d> getSurfacePoints(Element surface) {
        final List<Vector3d> points = new ArrayList<>();
        for (Element point : XmlUtil.runXpathElements(surface, "gbxml:PlanarGeometry/gbxml:PolyLoop/gbxml:CartesianPoint")) {
            final List<Element> coordinates = point.getChildren("Coordinate", GBXMLNAMESPACE);
            points.add(new Vector3d(
                    Double.parseDouble(coordinates.get(0).getText()),
                    Double.parseDouble(coordinates.get(1).getText()),
                    Double.parseDouble(coordinates.get(2).getText())
            ));
        }
        return points;
    }

    private static List<String> getAdjacentSpaces(Element surface) {
        final List<String> spaces = new ArrayList<>();
        // Adds one entry per AdjacentSpaceId in document order, duplicates included; a surface
        // with none yields an empty list.
        for (Element adjacentSpaceId : surface.getChildren("AdjacentSpaceId", GBXMLNAMESPACE)) {
            spaces.add(adjacentSpaceId.getAttributeValue("spaceIdRef"));
        }
        return spaces;
    }

}

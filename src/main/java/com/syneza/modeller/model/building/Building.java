/*
 * Holds a building model as a list of top-level items, together with an imported gbXML document, a
 * map between items and gbXML ids, a gbXML constructions element and a unit system. save turns
 * this state into one XML document rooted at Building, and open reads it back. The items are
 * written first as typed child elements, followed by the optional gbxml wrapper, the ItemIdMap
 * entries and the constructionsGbxml wrapper, with units stored as an attribute. open must load
 * the items before the id map, because map entries are looked up among the loaded items by id. The
 * compressed variants wrap the same XML in gzip.
 */
package com.syneza.modeller.model.building;

import com.syneza.modeller.gbxml.BiMap;
import com.syneza.modeller.model.Face;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class Building extends BuildingItem
{
    /**
     * The namespace given to the default constructions root that clear builds; an element loaded
     * by open keeps whatever namespace the file had.
     */
    private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

    /** imported XML document */
    private Document gbxml;

    /** maps gbxml Ids and building item IDs */
    private BiMap<BuildingItem, String> itemIdMap;

    /**
     * Holds top-level items only; children of groups and compound solids live inside their
     * parents, and getAllBuildingItems and deleteBuildingItems reach them there.
     */
    private List<BuildingItem> buildingItems;
    /**
     * Not null after clear or a successful open, because save writes a clone of it
     * unconditionally.
     */
    private Element constructionsGbxml;
    /**
     * Defaults to SI, and open falls back to SI when the units attribute is absent.
     */
    private Units units = Units.SI;

    public Building()
    {
        // Starts from the same empty state that clear produces: no items, no imported gbXML and a
        // bare constructions root.
        clear();
    }

    public Building(Building other)
    {
        // Clones the gbXML document, each top-level item through its own clone, and the
        // constructions root; units are shared as an enum value and the item-id map starts empty
        // rather than copied.
        this.gbxml = other.gbxml == null ? null : other.gbxml.clone();
        this.itemIdMap = new BiMap<>();
        // A cloned CompoundSolid takes a fresh id from the shared counter, so the copy's solids
        // are not equal to the originals under BuildingItem.equals.
        this.buildingItems = ListFunctions.map(other.buildingItems, BuildingItem::clone);
        this.constructionsGbxml = other.constructionsGbxml.clone();
        this.units = other.units;
    }

    @Override
    public Building clone()
    {
        return new Building(this);
    }

    public Units getUnits()
    {
        return units;
    }

    public void setUnits(Units units)
    {
        this.units = units;
    }

    public String getLengthUnits()
    {
        // Only SI maps to metres; every other unit value yields feet.
        return units == Units.SI ? "m" : "ft";
    }

    public void clear()
    {
        // Each collection is replaced with a new instance rather than emptied, so a list or map
        // handed out earlier by a getter keeps its contents.
        this.gbxml = null;
        this.itemIdMap = new BiMap<>();
        this.buildingItems = new ArrayList<>();
        // A bare gbXML root in the gbXML namespace, so save always has a constructions element to
        // write.
        this.constructionsGbxml = new Element("gbXML", GBXMLNAMESPACE);
    }

    public List<BuildingItem> getBuildingItems()
    {
        // Returns the live list, so changes made through it alter the building directly;
        // deleteBuildingItems and setBuildingItems replace the list, so a reference taken earlier
        // stops tracking the building.
        return buildingItems;
    }

    public void setBuildingItems(List<? extends BuildingItem> buildingItems)
    {
        // Copies into a new ArrayList, so the caller's list, which may have a narrower element
        // type, is not aliased.
        this.buildingItems = new ArrayList<>(buildingItems);
    }

    /** 
     * Get all building items, including the children of items that have children.
     * 
     * @return list of all building items
     */
    public List<BuildingItem> getAllBuildingItems()
    {
        // Fills one list through the recursive helper in depth-first, parent-before-children
        // order: for items [A, G] where G has children [B, C], the result is A, G, B, C.
        List<BuildingItem> allItems = new ArrayList<>();
        getAllBuildingItems(allItems, buildingItems);
        return allItems;
    }
    
    /**
     * Adds each item before visiting its children, and descends into any item that implements
     * HasChildren, whatever its concrete type.
     */
    private static void getAllBuildingItems(List<BuildingItem> allItems, Collection<? extends BuildingItem> buildingItems)
    {
        for (BuildingItem buildingItem: buildingItems)
        {
            allItems.add(buildingItem);
            if (buildingItem instanceof HasChildren hasChildren)
                getAllBuildingItems(allItems, hasChildren.getChildren());
        }
    }

    public void addBuildingItems(List<? extends BuildingItem> newBuildingItems)
    {
        // Appends without checking for duplicates, so the same item can be added twice.
        buildingItems.addAll(newBuildingItems);
    }

    public void addBuildingItem(BuildingItem buildingItem)
    {
        buildingItems.add(buildingItem);
    }

    public void deleteBuildingItems(Set<? extends BuildingItem> deletedBuildingItems)
    {
        // Membership uses BuildingItem.equals and hashCode, so items implementing HasId match by
        // class and id rather than by identity.
        buildingItems = ListFunctions.select(buildingItems, item -> !deletedBuildingItems.contains(item));
        // Only items that survive the top-level filter are descended into; a deleted group's
        // children go with it without being visited.
        getBuildingItems().forEach(buildingItem -> deleteBuildingItems(buildingItem, deletedBuildingItems));
    }

    /**
     * Removes deleted items below one item: openings from a Block's interior and exterior walls,
     * and children of a Group or CompoundSolid, recursing into each remaining child. A Block's
     * walls themselves are not filtered, and items of other types are left untouched.
     */
    public void deleteBuildingItems(BuildingItem buildingItem, Set<? extends BuildingItem> deletedBuildingItems)
    {
        if (buildingItem instanceof Block block)
        {
            ListFunctions.concat(block.getInteriorWalls(), block.getExteriorWalls()).forEach(wall ->
            {
                // Each wall gets a new openings list without the deleted openings; nothing below
                // an opening is visited.
                List<Opening> openings = ListFunctions.select(wall.getOpenings(), opening -> !deletedBuildingItems.contains(opening));
                wall.setOpenings(openings);
            });
        }

        if (buildingItem instanceof Group group)
        {
            List<? extends BuildingItem> children = ListFunctions.select(group.getChildren(), child -> !deletedBuildingItems.contains(child));
            group.setChildren(children);
            // Recursion runs on the filtered list, so nested blocks, groups and compound solids
            // are cleaned at every depth.
            children.forEach(child -> deleteBuildingItems(child, deletedBuildingItems));
        }

        if (buildingItem instanceof CompoundSolid compoundSolid)
        {
            List<? extends BuildingItem> children = ListFunctions.select(compoundSolid.getChildren(), child -> !deletedBuildingItems.contains(child));
            compoundSolid.setChildren(children);
            children.forEach(child -> deleteBuildingItems(child, deletedBuildingItems));
        }
    }

    public Document getGbxml()
    {
        return gbxml;
    }

    public void setGbxml(Document gbxml)
    {
        this.gbxml = gbxml;
    }

    public List<Face> getFaces()
    {
        List<Face> faces = new ArrayList<>();
        // Only top-level items are asked for faces; a CompoundSolid supplies its children's faces
        // itself, while an item that relies on the base implementation contributes none.
        buildingItems.forEach(buildingItem -> faces.addAll(buildingItem.generateFaces()));
        return faces;
    }

    public void openCompressed(InputStream inputStream)  throws IOException
    {
        // Closing the GZIPInputStream at the end of the block also closes the caller's stream.
        try (@SuppressWarnings("resource") GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream))
        {
            open(gzipInputStream);
        }
    }

    public void saveCompressed(OutputStream outputStream) throws IOException
    {
        // Closing the GZIPOutputStream writes the gzip trailer and closes the caller's stream, so
        // the output is complete only once this method returns.
        try (@SuppressWarnings("resource") GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream))
        {
            save(gzipOutputStream);
        }
    }

    public void open(InputStream inputStream)
            throws IOException
    {
        try
        {
            // The whole document is parsed before any field changes, so a parse failure leaves the
            // building as it was.
            Document document = XmlUtil.createSaxBuilder().build(inputStream);
            Element rootElement = document.getRootElement();
            // A file whose root has another local name is rejected before any state is replaced.
            if (!rootElement.getName().equals("Building"))
                throw new IOException("Invalid XML format: Root element is not 'Building'");

            // Items must be loaded before loadItemIdMap, which looks up its entries in this list
            // by id.
            setBuildingItems(loadBuildingItems(rootElement));
            // Loading sets ids from the file, so the counter is moved to one past the largest
            // top-level id; for example, stored ids 4 and 9 give a next id of 10.
            BuildingItem.resetNextId(buildingItems);
            
            gbxml = loadGbxml(rootElement);
            itemIdMap = loadItemIdMap(rootElement);
            constructionsGbxml = loadConstructions(rootElement);
            units = loadUnits(rootElement.getAttributeValue("units"));
        }

        catch (JDOMException e)
        {
            // JDOM parse errors are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e);
        }
    }

    private static Units loadUnits(String value)
    {
        // A null value from an absent attribute yields SI; a name that matches no Units constant
        // makes valueOf throw IllegalArgumentException, which open does not catch.
        return value == null ? Units.SI : Units.valueOf(value);
    }

    public void save(OutputStream outputStream) throws IOException
    {
        // The root carries no namespace; open checks only its local name.
        Element buildingElement = new Element("Building");
        Document document = new Document(buildingElement);

        // Items are written first; loadBuildingItems skips the gbxml, ItemIdMap and
        // constructionsGbxml siblings that follow because their names match no item type.
        saveBuildingItems(buildingElement, buildingItems);
        saveGbxml(buildingElement);
        saveItemIdMap(buildingElement);
        saveConstructions(buildingElement);
        buildingElement.setAttribute("units", units.name());

        // Pretty printing adds whitespace between elements, but the loader reads only elements and
        // attributes, so reloading is unaffected.
        new XMLOutputter(Format.getPrettyFormat()).output(document, outputStream);
    }

    /**
     * Items are read in document order, so a save reloads in the order it was written and an
     * undo state restores to the same bytes. Unrecognised elements are ignored.
     */
    public static List<BuildingItem> loadBuildingItems(Element element)
    {
        List<BuildingItem> buildingItems = new ArrayList<>();

        for (Element itemElement: element.getChildren())
        {
            // Each recognised name creates an empty item of that type, which then reads its own
            // attributes and children; the stored name Solid maps to CompoundSolid.
            switch (itemElement.getName())
            {
                case "Block" ->
                {
                    Block block = new Block();
                    block.load(itemElement);
                    buildingItems.add(block);
                }
                case "Mesh" ->
                {
                    Mesh mesh = new Mesh();
                    mesh.load(itemElement);
                    buildingItems.add(mesh);
                }
                case "Prism" ->
                {
                    Prism prism = new Prism();
                    prism.load(itemElement);
                    buildingItems.add(prism);
                }
                case "Polygon" ->
                {
                    Polygon polygon = new Polygon();
                    polygon.load(itemElement);
                    buildingItems.add(polygon);
                }
                case "Line" ->
                {
                    Line line = new Line();
                    line.load(itemElement);
                    buildingItems.add(line);
                }
                case "Solid" ->
                {
                    CompoundSolid solid = new CompoundSolid();
                    solid.load(itemElement);
                    buildingItems.add(solid);
                }
                case "Group" ->
                {
                    Group group = new Group();
                    group.load(itemElement);
                    buildingItems.add(group);
                }
                default ->
                {
                }
            }
        }

        return buildingItems;
    }

    /**
     * Writes one typed child element per item, in list order, using the names loadBuildingItems
     * recognises, with CompoundSolid written as Solid. An item of any other type writes nothing,
     * and CompoundSolid reuses this method for its Children element.
     */
    public static void saveBuildingItems(Element buildingElement, List<BuildingItem> buildingItems)
    {
        for (BuildingItem buildingItem: buildingItems)
        {
            if (buildingItem instanceof Block block)
            {
                Element blockElement = new Element("Block");
                block.save(blockElement);
                buildingElement.addContent(blockElement);
            }

            if (buildingItem instanceof Mesh mesh)
            {
                Element meshElement = new Element("Mesh");
                mesh.save(meshElement);
                buildingElement.addContent(meshElement);
            }

            if (buildingItem instanceof Prism prism)
            {
                Element prismElement = new Element("Prism");
                prism.save(prismElement);
                buildingElement.addContent(prismElement);
            }

            if (buildingItem instanceof Polygon polygon)
            {
                Element polygonElement = new Element("Polygon");
                polygon.save(polygonElement);
                buildingElement.addContent(polygonElement);
            }

            if (buildingItem instanceof Line line)
            {
                Element lineElement = new Element("Line");
                line.save(lineElement);
                buildingElement.addContent(lineElement);
            }

            if (buildingItem instanceof CompoundSolid solid)
            {
                Element solidElement = new Element("Solid");
                solid.save(solidElement);
                buildingElement.addContent(solidElement);
            }

            if (buildingItem instanceof Group group)
            {
                Element groupElement = new Element("Group");
                group.save(groupElement);
                buildingElement.addContent(groupElement);
            }
        }
    }

    private void saveGbxml(Element buildingElement)
    {
        // Writes nothing when no gbXML was imported, so loadGbxml finds no wrapper and returns
        // null.
        if (gbxml == null)
            return;

        Element gbxmlElement = new Element("gbxml");
        buildingElement.addContent(gbxmlElement);
        // A clone is added because a JDOM element can belong to only one parent, and the stored
        // document must keep its own root.
        gbxmlElement.addContent(gbxml.getRootElement().clone());
    }

    private void saveItemIdMap(Element buildingElement)
    {
        // Writes one ItemEntry per pair of item and gbXML id, so an item mapped to three gbXML ids
        // gives three entries with the same buildingItemId. Keys that do not implement HasId are
        // skipped, having no id to store, and the ItemIdMap element is written even when empty.
        Element itemIdMapElement = new Element("ItemIdMap");

        for (BuildingItem item: itemIdMap.keySet())
        {
            if (item instanceof HasId hasId)
            {
                for (String gbxmlItemId: itemIdMap.get(item))
                {
                    Element entryElement = new Element("ItemEntry");
                    entryElement.setAttribute("buildingItemId", String.valueOf(hasId.getId()));
                    entryElement.setAttribute("gbxmlItemId", gbxmlItemId);
                    itemIdMapElement.addContent(entryElement);
                }
            }
        }

        buildingElement.addContent(itemIdMapElement);
    }

    private Document loadGbxml(Element buildingElement)
    {
        Element gbxmlElement = buildingElement.getChild("gbxml");
        if (gbxmlElement == null)
            return null;

        Document document = new Document();
        // Only the first child element of the wrapper is used, cloned so it can become a new
        // document's root; a wrapper with no child element makes get(0) throw
        // IndexOutOfBoundsException.
        document.setContent(gbxmlElement.getChildren().get(0).clone());
        return document;
    }

    private BiMap<BuildingItem, String> loadItemIdMap(Element buildingElement)
    {
        // Rebuilds the map by looking up each stored buildingItemId among the top-level items that
        // open has just loaded. Entries whose id matches no such item are dropped, and a missing
        // ItemIdMap element gives an empty map.
        BiMap<BuildingItem, String> itemIdMap = new BiMap<>();
        Element itemIdMapElement = buildingElement.getChild("ItemIdMap");
        if (itemIdMapElement == null)
            return itemIdMap;

        // Only top-level items implementing HasId are indexed; if two share an id, the later one
        // in the list wins.
        Map<Long, BuildingItem> buildingItemsById = new HashMap<>();
        buildingItems.forEach(buildingItem ->
        {
            if (buildingItem instanceof HasId hasId)
                buildingItemsById.put(hasId.getId(), buildingItem);
        });

        List<Element> itemEntries = itemIdMapElement.getChildren("ItemEntry");

        for (Element entryElement: itemEntries)
        {
            // A missing or non-numeric buildingItemId makes Long.parseLong throw
            // NumberFormatException.
            BuildingItem buildingItem = buildingItemsById.get(Long.parseLong(entryElement.getAttributeValue("buildingItemId")));
            String gbxmlItemId = entryElement.getAttributeValue("gbxmlItemId");
            if (buildingItem != null)
                itemIdMap.add(buildingItem, gbxmlItemId);
        }

        return itemIdMap;
    }

    public BiMap<BuildingItem, String> getItemIdMap()
    {
        // Returns the live map; open and clear replace it rather than mutating it, so a reference
        // held across them stops tracking the building.
        return itemIdMap;
    }

    public void setItemIdMap(BiMap<BuildingItem, String> itemIdMap)
    {
        this.itemIdMap = itemIdMap;
    }

    private void saveConstructions(Element buildingElement)
    {
        Element constructionsGbxmlElement = new Element("constructionsGbxml");
        buildingElement.addContent(constructionsGbxmlElement);
        // A clone is added because constructionsGbxml may already have a parent, as it does after
        // open, where it is the root of a document.
        constructionsGbxmlElement.addContent(constructionsGbxml.clone());
    }

    private Element loadConstructions(Element buildingElement)
    {
        // The constructionsGbxml wrapper is expected in every file; when it is absent, getChild
        // returns null and the next call throws NullPointerException.
        Element constructionsGbxmlElement = buildingElement.getChild("constructionsGbxml");
        Document document = new Document();
        document.setContent(constructionsGbxmlElement.getChildren().get(0).clone());
        // The returned element is the root of a fresh document, detached from the parsed file's
        // tree.
        return document.getRootElement();
    }

    public Element getConstructionsGbxml()
    {
        return constructionsGbxml;
    }

    public void setConstructionsGbxml(Element constructionsGbxml)
    {
        this.constructionsGbxml = constructionsGbxml;
    }
}

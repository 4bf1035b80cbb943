/*
 * Renders a gbXML document as a split view, with a tree and properties on the left and a 3D canvas
 * on the right, and keeps the selection in both in step. setBuilding loads the document, the id
 * map and the constructions, then refresh builds one canvas face per drawn Surface and per Opening
 * and hands the lookup maps to the tree. Selecting in either view selects matching ids in the
 * other, and registered listeners receive the building items mapped from those ids. refresh
 * rebuilds only when the pretty-printed XML differs from the last build, and it needs setUndoRedo
 * to have been called first.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.EventBus;
import com.syneza.modeller.canvas3d.Camera;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.gbxml.BiMap;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.UndoRedo;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.tool3d.CameraTool;
import com.syneza.modeller.tool3d.SelectionTool;
import com.syneza.modeller.tool3d.Tool3d;
import com.gsl.buildinggenerator.conversion.GbxmlGeometryParser;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.gwt.shared.util.NaturalOrderComparator;
import com.gsl.util.XmlUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.vecmath.Color4f;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Composite that shows a tree of the gbxml file on the left, and a 3d view on
 * the right.
 *
 */
public class GbxmlViewer {

    /**
     * Used to find the AdjacentSpaceId children of a Surface; the XPath queries use the gbxml
     * prefix instead.
     */
    private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");
    private final Composite parentComposite;
    private final SashForm sashForm;
    private final GbxmlTreeAndProperties gbxmlTree;
    private final JoglCanvas canvas;
    private final EventBus eventBus;
    /**
     * Holds the adjacent space ids of each Surface element in natural order, and is rebuilt on
     * each refresh. Keys sort by the id attribute, so two elements with the same id share one
     * entry.
     */
    private final Map<Element, Set<String>> spacesBySurface = new TreeMap<>(new SurfaceComparator());
    /**
     * Maps each Opening element to its parent Surface. It is filled only for surfaces drawn in the
     * last refresh, so openings in hidden interior walls are absent.
     */
    private final Map<Element, Element> surfacesByOpening = new TreeMap<>(new SurfaceComparator());
    /**
     * Notified with the building items behind each selection change, whether the change started in
     * the tree or in the canvas.
     */
    private final List<Consumer<List<BuildingItem>>> selectionListeners = new ArrayList<>();
    /**
     * Two-way map between building items and gbXML ids: get gives an item's ids and getReverse
     * gives the items for an id. setBuilding replaces it.
     */
    private BiMap<BuildingItem, String> itemsById = new BiMap<>();
    private Document gbxml;
    private Element constructionsGbxml;
    private boolean interiorWallsVisible = true;
    private UndoRedo undoRedo;
    /**
     * Pretty-printed XML as of the last full refresh. Setting it to null forces the next refresh
     * with a document to rebuild.
     */
    private String prevGbxml;

    public GbxmlViewer(Composite parent, boolean showGbxmlTree) {
        parentComposite = new Composite(parent, SWT.NONE);
        parentComposite.setLayout(new GridLayout(1, false));
        sashForm = new SashForm(parentComposite, SWT.HORIZONTAL);
        sashForm.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        gbxmlTree = new GbxmlTreeAndProperties(sashForm, showGbxmlTree);
        canvas = new JoglCanvas(sashForm);
        canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // The tree gets 30 percent of the width and the canvas 70.
        sashForm.setWeights(new int[]{30, 70});
        eventBus = new EventBus();
        Tool3d selectionTool = new SelectionTool(eventBus, canvas);
        Tool3d cameraTool = new CameraTool(eventBus, canvas);
        // Tree to canvas: a face is selected when any of its data ids is among the chosen surface
        // ids. For example, ids {"s1"} select the face with data ["s1"] and deselect all others.
        gbxmlTree.addSurfacesSelectedCallback(surfaceIds -> {
            canvas.getModel().getFaces().forEach(face
                    -> face.setSelected(anyIntersection(surfaceIds, face.getData())));
            canvas.redraw();
            selectionListeners.forEach(listener -> {
                listener.accept(ListFunctions.flatMap(surfaceIds, itemsById::getReverse));
            });
        });
        // Canvas to tree: gathers the ids of all selected faces, so the tree and the listeners see
        // the same set.
        eventBus.addModelSelectionChangedHandler(() -> {
            List<String> surfaceIds = ListFunctions.flatMap(canvas.getModel().getSelectedFaces(), face -> face.getData());
            gbxmlTree.selectSurfaces(new HashSet<>(surfaceIds));
            selectionListeners.forEach(listener -> {
                listener.accept(ListFunctions.flatMap(surfaceIds, itemsById::getReverse));
            });
        });
        canvas.setActiveTools(List.of(cameraTool, selectionTool));
        // Edits made in the tree rebuild the view. refresh skips the work when the serialized XML
        // did not change.
        gbxmlTree.addModelChangedListener(() -> {
            refresh();
        });
    }

    public void addSelectionListener(Consumer<List<BuildingItem>> callback) {
        selectionListeners.add(callback);
    }

    /**
     * Copies the first collection into a HashSet so each lookup takes constant time. Returns true
     * when any element of the second collection is in it: ["a","b"] and ["b"] give true, and an
     * empty second collection gives false.
     */
    private static boolean anyIntersection(Collection<?> collection1, Collection<?> collection2) {
        HashSet<Object> set1 = new HashSet<>(collection1);
        return ListFunctions.any(collection2, set1::contains);
    }

    /**
     * Find the spaces and surfaces corresponding to these items, then expand and
     * select them.
     *
     * @param selectedItems
     */
    public void selectItems(Set<BuildingItem> selectedItems) {
        // Each item may map to several ids, and the faces and tree surfaces carrying any of them
        // are selected. Selection listeners are not notified from here.
        List<String> selectedIds = ListFunctions.flatMap(selectedItems, itemsById::get);
        gbxmlTree.selectSurfaces(new HashSet<>(selectedIds));
        canvas.getModel().getFaces().forEach((face) -> {
            face.setSelected(anyIntersection(selectedIds, face.getData()));
        });
        // TODO: don't need to do this multiple times?
        canvas.redraw();
    }

    public void setBuilding(Building building) {
        // Must be set before refresh sees the new document, so that id lookups in the selection
        // callbacks use this building's map.
        this.itemsById = building.getItemIdMap();
        gbxml = building.getGbxml();
        constructionsGbxml = building.getConstructionsGbxml();
        refresh();
    }

    public String getGbxml() {
        // Serializes with pretty formatting. refresh compares this string rather than object
        // identity, so edits made in place to the same Document are still detected.
        return gbxml == null ? null : new XMLOutputter(Format.getPrettyFormat()).outputString(gbxml);
    }

    public void refresh() {
        // Both values being null also counts as unchanged, so a viewer without a document never
        // reaches undoRedo.
        if (Objects.equals(prevGbxml, getGbxml())) {
            // no change
            return;
        }
        // Called once per rebuild, only when the XML really changed, and before any state is
        // cleared.
        undoRedo.saveState("Updated gbxml");
        // Both maps are rebuilt from scratch each time.
        spacesBySurface.clear();
        surfacesByOpening.clear();
        List<Face> faces = new ArrayList<>();
        if (gbxml != null) {
            // Visits every Surface in the document, at any depth.
            XmlUtil.runXpathElements(gbxml, "//gbxml:Surface").forEach(surface -> {
                List<Point3d> points = GbxmlGeometryParser.getSurfacePoints(surface);
                String surfaceId = surface.getAttributeValue("id");
                List<String> spaceIds = ListFunctions.map(surface.getChildren("AdjacentSpaceId", GBXMLNAMESPACE), child
                        -> child.getAttributeValue("spaceIdRef"));
                TreeSet<String> spaceIdsSet = new TreeSet<>(new NaturalOrderComparator());
                spaceIdsSet.addAll(spaceIds);
                // Recorded even when the surface is hidden, so the tree still knows its spaces.
                spacesBySurface.put(surface, spaceIdsSet);
                // Requires a surfaceType attribute, because switching on a null string throws
                // NullPointerException. The same holds for openingType in getColor.
                boolean interior = isInteriorWall(surface.getAttributeValue("surfaceType"));
                // Hidden interior walls get no face, and none of their openings are drawn.
                if (interiorWallsVisible || !interior) {
                    List<Face> openings = new ArrayList<>();
                    // Collects the descendant openings of this surface. Each becomes its own face,
                    // and its outline is cut as a hole from the surface face built below.
                    XmlUtil.runXpathElements(surface, ".//gbxml:Opening").forEach(opening -> {
                        List<Point3d> openingPoints = GbxmlGeometryParser.getSurfacePoints(opening);
                        String openingId = opening.getAttributeValue("id");
                        Face openingFace = new Face(
                                ListFunctions.map(openingPoints, point -> new Vector3d(point)),
                                opening, true, interior
                        );
                        openingFace.setOpening(true);
                        // The face data holds the gbXML id, so selection can be matched by id in
                        // both directions.
                        openingFace.setData(List.of(openingId));
                        openingFace.setColor(getColor(opening.getAttributeValue("openingType")));
                        faces.add(openingFace);
                        openings.add(openingFace);
                        surfacesByOpening.put(opening, surface);
                    });
                    // The surface face is built after its openings so that their point lists can
                    // be passed as holes.
                    Face face = new Face(
                            ListFunctions.map(points, point -> new Vector3d(point)),
                            ListFunctions.map(openings, Face::getPoints), List.of(surface), true, interior
                    );
                    face.setData(List.of(surfaceId));
                    face.setColor(getColor(surface.getAttributeValue("surfaceType")));
                    faces.add(face);
                }
            });
        }
        // The tree receives the document and the lookup maps before the canvas is updated.
        gbxmlTree.setGbxml(gbxml);
        gbxmlTree.setConstructionsGbxml(constructionsGbxml);
        gbxmlTree.setSpaces(spacesBySurface);
        gbxmlTree.setOpenings(surfacesByOpening);
        // TODO: select things that were selected before
        canvas.getModel().setFaces(faces);
        canvas.redraw();
        // Stored last, after the rebuild. If an exception interrupts the rebuild, prevGbxml keeps
        // its old value and the next refresh tries again.
        prevGbxml = getGbxml();
    }

    private static Document parseXml(String gbxml) {
        try (StringReader reader = new StringReader(gbxml)) {
            return XmlUtil.createSaxBuilder().build(reader);
        } catch (JDOMException | IOException e) {
            throw new RuntimeException("Error parsing xml", e);
        }
    }

    /**
     * Only the exact value "InteriorWall" counts. Other interior types such as InteriorFloor or
     * Ceiling stay visible.
     */
    private boolean isInteriorWall(String surfaceType) {
        return switch (surfaceType) {
            case "InteriorWall" ->
                true;
            default ->
                false;
        };
    }

    /**
     * Serves both surfaceType and openingType values. Windows, skylights and Air have alpha below
     * 1 so they draw translucent, and unknown types get a pale default.
     */
    private Color4f getColor(String surfaceType) {
        return switch (surfaceType) {
            case
                "ExteriorWall" ->
                new Color4f(0.24f, 0.97f, 0.42f, 1);
            case "InteriorWall" ->
                new Color4f(0.41f, 0.59f, 0.33f, 1);
            case "InteriorFloor" ->
                new Color4f(0.8f, 0.52f, 0.3f, 1);
            case "SlabOnGrade" ->
                new Color4f(0.67f, 0.47f, 0.29f, 1);
            case "Roof" ->
                new Color4f(0.18f, 0.18f, 0.18f, 1);
            case "NonSlidingDoor" ->
                new Color4f(.68f, 0.39f, 0.21f, 1);
            case "OperableWindow" ->
                new Color4f(.52f, 0.57f, 0.72f, 0.5f);
            case "Air" ->
                new Color4f(0.05f, 0.04f, 0.8f, 0.5f);
            case "Ceiling" ->
                new Color4f(1, 1, 0f, 1);
            case "RaisedFloor" ->
                new Color4f(.52f, 0.22f, 0.13f, 1);
            case "Shade" ->
                new Color4f(.33f, 0.33f, 0.36f, 1);
            case "UndergroundCeiling" ->
                new Color4f(.68f, 0.69f, 0f, 1);
            case "UndergroundSlab" ->
                new Color4f(.33f, 0.19f, 0.16f, 1);
            case "UndergroundWall" ->
                new Color4f(.1f, 0.37f, 0f, 1);
            case "FixedSkylight" ->
                new Color4f(.57f, 0.83f, 0.61f, 0.75f);
            case "FixedWindow" ->
                new Color4f(.83f, 0.67f, 0.59f, 0.75f);
            case "OperableSkylight" ->
                new Color4f(.83f, 0.78f, 0.61f, 0.75f);
            case "SlidingDoor" ->
                new Color4f(.64f, 0.17f, 0.02f, 1);
            default ->
                new Color4f(1f, 0.9f, 0.7f, 1);
        };
    }

    public Camera getCamera() {
        return canvas.getCamera();
    }

    public void redraw() {
        canvas.redraw();
    }

    public Control getControl() {
        return parentComposite;
    }

    public void setInteriorWallsVisible(boolean interiorWallsVisible) {
        // Clearing prevGbxml makes refresh rebuild even though the XML is unchanged, since
        // visibility is not part of that string.
        if (this.interiorWallsVisible != interiorWallsVisible) prevGbxml = null;
        this.interiorWallsVisible = interiorWallsVisible;
        refresh();
    }

    /**
     * Must be called before any refresh that finds a change.
     */
    public void setUndoRedo(UndoRedo undoRedo) {
        this.undoRedo = undoRedo;
    }

    /**
     * Orders Surface and Opening elements by their id attribute using NaturalOrderComparator.
     * Elements with equal ids compare as equal.
     */
    private static class SurfaceComparator implements Comparator<Element> {

        private NaturalOrderComparator comparator = new NaturalOrderComparator();

        @Override
        public int compare(Element a, Element b) {
            return comparator.compare(a.getAttributeValue("id"), b.getAttributeValue("id"));
        }
    }
}

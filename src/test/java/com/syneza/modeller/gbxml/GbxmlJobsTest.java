/*
 * Checks how the building turns into gbXML and back. It covers the Refresh gbXML command, gbXML
 * Export and Import, OBJ import and export chosen by file suffix, and a direct GbxmlExporter run
 * on two joined blocks. Most tests drive the running program through AppHarness and do model and
 * widget work inside app.ui. Results are read from gbXML documents with XPath, using the gbxml
 * prefix, or with the surfaces and types helpers. These helpers list the Surface elements under
 * Campus, and their surfaceType values, in document order.
 */
package com.syneza.modeller.gbxml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.gsl.util.XmlUtil;
import com.syneza.modeller.AppHarness;
import com.gsl.gwt.shared.geom.Vector2d;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Polygon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.jdom2.Document;
import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class GbxmlJobsTest {

    /**
     * Six vertices and two four-sided faces in OBJ's 1-based indices: one face lies in the plane y
     * = 0 and the other in z = 0. The tests expect the import to give two Shade surfaces and no
     * space.
     */
    private static final String OBJ = "v 0 0 0\nv 4 0 0\nv 4 0 2\nv 0 0 2\nv 0 3 0\nv 4 3 0\nf 1 2 3 4\nf 1 5 6 2\n";

    @Test
    void refreshGivesTheBlocksSpacesSurfacesWindowAndSharedInteriorFloor() throws Exception {
        AppHarness.run(app -> {
            app.menu("File", "Refresh gbXML");
            var building = app.controller().getBuilding();
            // The start-up block alone gives six surfaces: a floor on the ground, a roof and four
            // outer walls.
            assertEquals("[SlabOnGrade, Roof, ExteriorWall, ExteriorWall, ExteriorWall, ExteriorWall]",
                    app.ui(() -> types(building.getGbxml()).toString()));
            assertEquals(1, app.ui(() -> XmlUtil.runXpathElements(building.getGbxml(), "//gbxml:Space").size()));
            var block = (Block) building.getBuildingItems().get(0);
            // getItemIdMap maps a building item to the ids of the surfaces it produced. The ids
            // are sorted so the check does not depend on the collection's order.
            assertEquals("[Surface-1, Surface-2, Surface-3, Surface-4, Surface-5, Surface-6]",
                    app.ui(() -> building.getItemIdMap().get(block).stream().sorted().toList().toString()));
            // the gbXML view draws the six surfaces
            assertEquals(6, app.ui(() -> AppHarness.find((Composite) app.view.getGbxmlViewer()
                    .getControl(), JoglCanvas.class)[0].getModel().getFaces().size()));

            app.ui(() -> {
                // A 1 by 1 window goes on the block's first outer wall, and then a copy of the
                // block is stacked above it. Both changes and the refresh run in one UI call.
                block.getExteriorWalls().get(0).addOpening(new Opening(0.5, 1, 1, 1, Opening.OpeningType.WINDOW));
                building.addBuildingItem(block.createDuplicateAbove());
                app.controller().refreshGbxml();
            });
            var doc = building.getGbxml();
            assertEquals(2, app.ui(() -> XmlUtil.runXpathElements(doc, "//gbxml:Space").size()));
            // one window per block, each kept on its wall through the intersection of the blocks
            assertEquals(List.of("ExteriorWall", "ExteriorWall"), app.ui(() -> XmlUtil.runXpathElements(doc, "//gbxml:Opening")
                    .stream().map(o -> o.getParentElement().getAttributeValue("surfaceType")).toList()));
            // The lower block's roof and the upper block's floor meet, so exactly one
            // InteriorFloor surface must exist, and it must name both spaces through two
            // AdjacentSpaceId children.
            var floors = app.ui(() -> surfaces(doc).stream().filter(s -> "InteriorFloor".equals(s.getAttributeValue("surfaceType")))
                    .map(s -> s.getChildren("AdjacentSpaceId", s.getNamespace()).size()).toList());
            assertEquals(List.of(2), floors);
        });
    }

    @Test
    void exportWritesTheDocumentAndImportRebuildsSpacesWindowAndShadeThatRefreshKeeps() throws Exception {
        AppHarness.run(app -> {
            var controller = app.controller();
            var building = controller.getBuilding();
            // before any Refresh, Export makes the document of the start-up block
            assertEquals(6, surfaces(export(app)).size());

            app.ui(() -> {
                // two-spaces.xml is a resource next to this class. getResourceAsStream gives null
                // if the resource is missing.
                controller.importGbxml(GbxmlJobsTest.class.getResourceAsStream("two-spaces.xml"));
                return null;
            });
            var polygons = app.ui(() -> building.getBuildingItems().stream().map(item -> (Polygon) item).toList());
            // Every imported item is a Polygon that carries its gbXML type. The window comes in as
            // an item of its own.
            assertEquals("[SlabOnGrade, ExteriorWall, FixedWindow, InteriorWall, SlabOnGrade, Shade]",
                    polygons.stream().map(Polygon::getGbxmlType).toList().toString());
            // The interior wall names both spaces A and B, and the Shade names none.
            assertEquals("[[A], [A], [A], [A, B], [B], []]", polygons.stream().map(Polygon::getGbxmlSpaces).toList().toString());
            var window = polygons.get(2);
            // The window keeps the id of its parent surface, its construction and its window type.
            assertEquals("E1 C-glass WT-1", window.getGbxmlParentSurface() + " " + window.getGbxmlConstruction() + " "
                    + window.getGbxmlWindowType());

            app.ui(controller::refreshGbxml);
            var expected = "[SlabOnGrade, ExteriorWall, InteriorWall, SlabOnGrade, Shade]";
            // After refresh the FixedWindow no longer appears among the surfaces. The checks below
            // show that it is written as an Opening instead.
            assertEquals(expected, app.ui(() -> types(building.getGbxml()).toString()));
            var doc = export(app);
            assertEquals(expected, types(doc).toString());
            // The Opening keeps the construction and window-type references it was imported with.
            var opening = XmlUtil.runXpathElements(doc, "//gbxml:Opening").get(0);
            assertEquals("C-glass WT-1", opening.getAttributeValue("constructionIdRef") + " "
                    + opening.getAttributeValue("windowTypeIdRef"));
            // Exactly one WindowType element is written under the root.
            assertEquals(1, XmlUtil.runXpathElements(doc, "/gbxml:gbXML/gbxml:WindowType").size());
        });
    }

    @Test
    void newFileAndObjImportRefreshToABuildingWithoutSpaces() throws Exception {
        AppHarness.run(app -> {
            var controller = app.controller();
            var building = controller.getBuilding();
            app.menu("File", "New");
            // New leaves no surfaces, but a Campus with one Building remains.
            assertEquals(List.of(), app.ui(() -> types(building.getGbxml())));
            assertEquals(1, app.ui(() -> XmlUtil.runXpathElements(building.getGbxml(), "/gbxml:gbXML/gbxml:Campus/gbxml:Building").size()));

            app.ui(() -> {
                // The OBJ text is plain ASCII, so the default charset used by getBytes does not
                // change the bytes.
                controller.importObj(new ByteArrayInputStream(OBJ.getBytes()));
                return null;
            });
            assertEquals(List.of("Shade", "Shade"), app.ui(() -> types(building.getGbxml())));
            assertEquals(0, app.ui(() -> XmlUtil.runXpathElements(building.getGbxml(), "//gbxml:Space").size()));
        });
    }

    @Test
    void importAndExportKnowAnObjFileByItsSuffixInAnyCase() throws Exception {
        var folder = Files.createTempDirectory("obj");
        // The upper-case suffix checks that the suffix is matched in any case.
        var cube = Files.writeString(folder.resolve("cube.OBJ"), OBJ);
        var house = folder.resolve("house.OBJ");
        AppHarness.run(app -> {
            // As File > Import and Export do with the name their dialogs give; asynchronous, as a
            // refused file opens a blocking message box.
            app.display.asyncExec(() -> app.view.importFile(cube.toString()));
            assertEquals(List.of("Shade", "Shade"), app.ui(() -> types(app.controller().getBuilding().getGbxml())));
            app.ui(() -> app.view.exportFile(house.toString()));
            // The first line is the first vertex with its coordinates written as decimals. This
            // shows that house.OBJ was written as OBJ.
            assertEquals("v 0.0 0.0 0.0", Files.readAllLines(house).get(0));
        });
    }

    @Test
    void twoJoinedBlocksOfTwoHeightsGiveTheSameSurfacesTurnedOrNot() {
        // Turning both blocks by 45 degrees about z must give the same surface ids, in the same
        // order and the same number.
        assertEquals(surfaceIds(0), surfaceIds(45));
    }

    /** The surface ids exported for a 10 by 10 block, 3 high, and a 4 high block against its x = 10 wall. */
    private static List<String> surfaceIds(double rotationZ) {
        var low = new Block();
        low.setHeight(3);
        low.setPoints(List.of(new Vector2d(0, 0), new Vector2d(10, 0), new Vector2d(10, 10), new Vector2d(0, 10)));
        var high = new Block();
        high.setHeight(4);
        // The high block's side at x = 10 lies on the low block's wall at x = 10, between y = 3
        // and y = 5, so the two blocks share part of that wall.
        high.setPoints(List.of(new Vector2d(10, 3), new Vector2d(16, 3), new Vector2d(16, 5), new Vector2d(10, 5)));
        low.setRotationZ(rotationZ);
        high.setRotationZ(rotationZ);
        var building = new Building();
        building.setBuildingItems(List.of(low, high));
        // Runs the exporter on the Building alone, without the running program, and parses its
        // gbxml() output back into a document.
        return surfaces(XmlUtil.buildXml(new GbxmlExporter().exportGbxml(building).gbxml())).stream()
                .map(s -> s.getAttributeValue("id")).toList();
    }

    private static Document export(AppHarness app) {
        // The export is captured in memory on the UI thread, and the text is parsed after app.ui
        // returns.
        return XmlUtil.buildXml(app.ui(() -> {
            var out = new ByteArrayOutputStream();
            app.controller().exportGbxml(out);
            return out.toString();
        }));
    }

    private static List<Element> surfaces(Document doc) {
        // Only Surface elements that are direct children of Campus, in the root's namespace, are
        // counted. If there is no Campus, getChild gives null and the call after it throws.
        return doc.getRootElement().getChild("Campus", doc.getRootElement().getNamespace())
                .getChildren("Surface", doc.getRootElement().getNamespace());
    }

    private static List<String> types(Document doc) {
        return surfaces(doc).stream().map(s -> s.getAttributeValue("surfaceType")).toList();
    }
}

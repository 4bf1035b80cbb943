/*
 * Exercises the model layer, mostly without the UI. It covers Building save and open, plain and
 * compressed, ObjExporter and ObjImporter, UndoRedo states, the CompoundSolid union and Face
 * triangulation, plus one run in the live program through AppHarness. Round trips are checked by
 * comparing the XML that xml() gets from Building.save before and after. The geometry checks sum
 * over the triangles that Face.getTriangles returns. startupBlock and box build the same block and
 * the same extruded boxes for several tests.
 */
package com.syneza.modeller.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.syneza.modeller.model.building.Wall;
import com.syneza.modeller.obj.ObjExporter;
import com.syneza.modeller.obj.ObjImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Save and Open of a .mod2, OBJ export and import, undo and redo, and the solid operations, on
 * the model as the program's File and Edit menus drive it, and a refused Open or Import in the
 * running program.
 */
class ModelJobsTest {

    /** The start-up block, as MainView.createBlocks makes it. */
    static Block startupBlock() {
        // A 10 by 10 square, 2.4 high, at the origin. Callers that need it elsewhere move it with
        // setLocation.
        var block = new Block();
        block.setLocation(new Vector3d(0, 0, 0));
        block.setHeight(2.4);
        block.setPoints(List.of(new Vector2d(0, 0), new Vector2d(10, 0), new Vector2d(10, 10), new Vector2d(0, 10)));
        return block;
    }

    static String xml(Building building) throws IOException {
        var out = new ByteArrayOutputStream();
        // Uses the plain save, so two buildings can be compared as strings.
        building.save(out);
        return out.toString();
    }

    @Test
    void saveThenOpenGivesBackTheSameBuilding() throws IOException {
        var withWindow = startupBlock();
        // Moved to x = 20, so this block spans 20 to 30 and does not meet the block at the origin.
        withWindow.setLocation(new Vector3d(20, 0, 0));
        withWindow.getExteriorWalls().get(0).addOpening(new Opening(0.5, 1.2, 0.9, 1.2, Opening.OpeningType.WINDOW));
        withWindow.setInteriorWalls(new ArrayList<>(List.of(new Wall(new Vector2d(5, 0), new Vector2d(5, 10)))));
        var building = new Building();
        building.setBuildingItems(List.of(startupBlock(), withWindow));

        var file = new ByteArrayOutputStream();
        building.saveCompressed(file);
        var opened = new Building();
        opened.openCompressed(new ByteArrayInputStream(file.toByteArray()));

        // The whole saved documents are compared first, then spot checks confirm that the opening,
        // the interior wall and the height survive.
        assertEquals(xml(building), xml(opened));
        var block = (Block) opened.getBuildingItems().get(1);
        assertEquals(1, block.getExteriorWalls().get(0).getOpenings().size());
        assertEquals(1, block.getInteriorWalls().size());
        assertEquals(2.4, block.getHeight());
    }

    @Test
    void aRefusedOpenOrImportLeavesTheBuildingTheViewAndWhatSaveWrites() throws Exception {
        AppHarness.run(app -> {
            var controller = app.controller();
            var building = controller.getBuilding();
            app.ui(() -> {
                // Stacking a copy gives two blocks, each with six faces, which is where the 12
                // faces checked below come from.
                building.addBuildingItem(((Block) building.getBuildingItems().get(0)).createDuplicateAbove());
                controller.refreshModel();
            });
            // A copy of the item list, so the comparisons below are against the state from before
            // the failed reads.
            var items = app.ui(() -> List.copyOf(building.getBuildingItems()));
            // Not in GZIP format, a root that isn't gbXML, and an OBJ coordinate that isn't a number.
            List<Callable<Object>> reads = List.of(
                    () -> { controller.open(new ByteArrayInputStream("plain text".getBytes())); return null; },
                    () -> { controller.importGbxml(new ByteArrayInputStream("<Building/>".getBytes())); return null; },
                    () -> { controller.importObj(new ByteArrayInputStream("v 0 0 x\n".getBytes())); return null; });
            // Each bad read must throw and must leave both the building's items and the model's
            // face count unchanged.
            for (var read : reads) {
                assertThrows(RuntimeException.class, () -> app.ui(read));
                assertEquals(items, app.ui(() -> building.getBuildingItems()));
                assertEquals(12, app.ui(() -> controller.getModel().getFaces().size()));
            }
            var saved = new ByteArrayOutputStream();
            // Saving after the failures still writes both blocks, which is checked by opening the
            // compressed bytes.
            app.ui(() -> { controller.save(saved); return null; });
            var opened = new Building();
            opened.openCompressed(new ByteArrayInputStream(saved.toByteArray()));
            assertEquals(2, opened.getBuildingItems().size());
        });
    }

    @Test
    void aSolidWithoutANameOpensWithTheDefaultNameAndSavesAgain() throws IOException {
        var solid = new CompoundSolid();
        solid.setChildren(List.of(box(0, 0)));
        var building = new Building();
        building.setBuildingItems(List.of(solid));
        var opened = new Building();
        // Removes the name attribute from the saved text. Open must fill in the default name so
        // that saving again gives the original text.
        opened.open(new ByteArrayInputStream(xml(building).replace(" name=\"Compound Solid\"", "").getBytes()));
        assertEquals(xml(building), xml(opened));
    }

    @Test
    void objExportOfAMeshWithNinetyThousandCornersNeedsNoDeepStack() throws Exception {
        var faces = new ArrayList<List<Vector3d>>();
        // Every face has three corners that no other face repeats, so 30000 faces give 90000
        // vertex lines.
        for (int i = 0; i < 30000; i++) {
            faces.add(List.of(new Vector3d(i, 0, 0), new Vector3d(i, 1, 0), new Vector3d(i, 0, 1)));
        }
        var mesh = new Mesh();
        mesh.setFaces(faces);
        var building = new Building();
        building.setBuildingItems(List.of(mesh));
        var out = new ByteArrayOutputStream();
        var failure = new AtomicReference<Throwable>();
        // A small stack, so a position map that holds its points in a chain of nodes overflows it.
        var thread = new Thread(null, () -> {
            try {
                new ObjExporter(building).exportObj(out);
            } catch (Throwable e) {
                // Catches Throwable so that a StackOverflowError, which is not an Exception, is
                // kept for the assertion on the test thread.
                failure.set(e);
            }
        }, "export", 128 * 1024);
        thread.start();
        // join makes the thread's result and its output visible to the assertions that follow.
        thread.join();
        assertNull(failure.get());
        assertEquals(90000, out.toString().lines().filter(line -> line.startsWith("v ")).count());
    }

    @Test
    void objExportWritesTheBlockAndImportReadsPolygonsBack() throws IOException {
        var building = new Building();
        building.setBuildingItems(List.of(startupBlock()));
        var out = new ByteArrayOutputStream();
        new ObjExporter(building).exportObj(out);
        var lines = out.toString().lines().toList();
        // Worked number: the box has 8 corners and 6 sides.
        assertEquals(8, lines.stream().filter(line -> line.startsWith("v ")).count());
        assertEquals(6, lines.stream().filter(line -> line.startsWith("f ")).count());

        // The second face uses v/vt pairs. The numbers after each slash are not vertex indices.
        var obj = "v 0 0 0\nv 4 0 0\nv 4 3 0\nv 0 3 1\nf 1 2 3\nf 1/1 3/2 4/3\n";
        new ObjImporter(building).importObj(new ByteArrayInputStream(obj.getBytes()));
        var items = building.getBuildingItems();
        // After the import the building holds only the two imported polygons, and the block is
        // gone.
        assertEquals(2, items.size());
        assertTrue(items.stream().allMatch(item -> item instanceof Polygon));
        // The second polygon is made of vertices 1, 3 and 4.
        assertEquals(List.of(new Vector3d(0, 0, 0), new Vector3d(4, 3, 0), new Vector3d(0, 3, 1)), ((Polygon) items.get(1)).getPoints());
    }

    @Test
    void undoAndRedoReturnEachStateWhateverTheItemOrder() {
        var building = new Building();
        building.setBuildingItems(List.of(startupBlock()));
        var undoRedo = new UndoRedo(building);
        undoRedo.clearStates();
        var polygon = new Polygon();
        polygon.setPoints(List.of(new Vector3d(20, 0, 0), new Vector3d(24, 0, 0), new Vector3d(24, 3, 0)));
        building.setBuildingItems(new ArrayList<>(List.of(building.getBuildingItems().get(0), polygon)));
        undoRedo.saveState("Polygon");
        // extrude gives a Prism, so the items run Block, Polygon, Prism.
        building.setBuildingItems(new ArrayList<>(List.of(building.getBuildingItems().get(0), polygon, polygon.extrude(2))));
        undoRedo.saveState("Extrude");

        // MainController.undo and redo each end in refreshModel, which saves a state.
        undoRedo.undo();
        undoRedo.saveState("Refresh");
        // Undo goes back to the Polygon state, and the Refresh state saved after it still lets
        // redo return to Extrude.
        assertEquals(2, building.getBuildingItems().size());
        undoRedo.redo();
        undoRedo.saveState("Refresh");
        assertEquals(List.of(Block.class, Polygon.class, Prism.class), building.getBuildingItems().stream().map(Object::getClass).toList());
        undoRedo.undo();
        // Two undos from the Extrude state reach the state before the polygon, even with the
        // Refresh states saved in between.
        undoRedo.undo();
        assertEquals(1, building.getBuildingItems().size());
    }

    @Test
    void unionOfTwoOverlappingPrismsIsOneClosedSolid() {
        var solid = new CompoundSolid();
        solid.setChildren(List.of(box(0, 0), box(1, 1)));
        // Builds the union of two 2 by 2 by 2 boxes, the second offset by (1, 1).
        var faces = solid.generateFaces();
        // A closed surface's area vectors cancel out, and it encloses the union's volume: 8 + 8 - 2.
        var areaSum = new Vector3d();
        double volume = 0;
        for (var triangle : triangles(faces)) {
            var a = triangle.get(0);
            var b = triangle.get(1);
            var c = triangle.get(2);
            // The cross product of two edges is twice the triangle's area vector. The factor 2
            // does not matter for a sum that is tested against zero.
            areaSum = areaSum.add(b.subtract(a).cross(c.subtract(a)));
            // Signed volume of the tetrahedron formed by the triangle and the origin. Summed over
            // a closed surface, it gives the enclosed volume, with a sign set by the winding,
            // hence the abs below.
            volume += a.dot(b.cross(c)) / 6;
        }
        assertEquals(0, areaSum.length(), 1e-6);
        // Worked number: the boxes overlap in a 1 by 1 by 2 block of volume 2, so the union's
        // volume is 8 + 8 - 2 = 14.
        assertEquals(14, Math.abs(volume), 1e-6);
    }

    @Test
    void aWallWithAWindowIsCutAroundIt() {
        var wall = List.of(new Vector3d(0, 0, 0), new Vector3d(0, 0, 2.4), new Vector3d(10, 0, 2.4), new Vector3d(10, 0, 0));
        var window = List.of(new Vector3d(4, 0, 0.9), new Vector3d(6, 0, 0.9), new Vector3d(6, 0, 2.1), new Vector3d(4, 0, 2.1));
        var face = new Face(wall, List.of(window), List.of(), true, false);
        double area = 0;
        for (var triangle : triangles(List.of(face))) {
            area += triangle.get(1).subtract(triangle.get(0)).cross(triangle.get(2).subtract(triangle.get(0))).length() / 2;
            // No triangle corner may lie inside the window's opening, shrunk by 0.01 on each side.
            assertTrue(triangle.stream().noneMatch(p -> p.getX() > 4.01 && p.getX() < 5.99 && p.getZ() > 0.91 && p.getZ() < 2.09));
        }
        // Worked number: the wall is 10 by 2.4 = 24, and the window is 2 by 1.2 = 2.4.
        assertEquals(24 - 2.4, area, 0.01);
    }

    /** A 2 x 2 x 2 box standing at (x, y), made as Polygon > Extrude makes a Prism. */
    private static BuildingItem box(double x, double y) {
        var base = new Polygon();
        base.setPoints(List.of(new Vector3d(x, y, 0), new Vector3d(x + 2, y, 0), new Vector3d(x + 2, y + 2, 0), new Vector3d(x, y + 2, 0)));
        // Extrudes the square 2 upwards, giving a Prism.
        return base.extrude(2);
    }

    private static List<List<Vector3d>> triangles(Collection<Face> faces) {
        // Flattens the triangles of all the faces into one list, in face order.
        return faces.stream().flatMap(face -> face.getTriangles().stream()).toList();
    }
}

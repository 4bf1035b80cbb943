/*
 * Drives the modeller's right-click menus end to end through AppHarness. Each test selects items
 * in the building tree, the plan view or the main 3D canvas, picks a context menu entry by its
 * label, then checks the building items, the model's faces and the menus that follow. Work that
 * touches widgets or the model runs on the UI thread through app.ui. items takes a fresh snapshot
 * after each action, so assertions compare fixed lists. One test calls Block.toPrisms directly
 * with no UI, and answer fills the one-field prompts that Extrude and Pitch open.
 */
package com.syneza.modeller.ui;

import static com.syneza.modeller.ui.BuildingTreeTest.click3d;
import static com.syneza.modeller.ui.BuildingTreeTest.select;
import static com.syneza.modeller.ui.BuildingTreeTest.tree;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Group;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.syneza.modeller.model.building.Units;
import com.syneza.modeller.model.building.Wall;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

class ContextMenuTest {

    /**
     * Reads the building's items on the UI thread and returns an immutable copy, so a snapshot
     * taken before an action keeps its contents afterwards.
     */
    static List<BuildingItem> items(AppHarness app) {
        return app.ui(() -> List.copyOf(app.controller().getBuilding().getBuildingItems()));
    }

    @Test
    void treeMenuDuplicatesGroupsUnitesSplitsHidesDeletesAndSwitchesUnits() throws Exception {
        AppHarness.run(app -> {
            var building = app.controller().getBuilding();
            // The harness starts with one block; after the upper copy is deleted later, the list
            // is exactly List.of(block) again.
            var block = (Block) items(app).get(0);
            var tree = tree(app);
            select(app, block);
            // The copy goes on top of the original at z = 2.4, and the face count doubles to 12,
            // six faces per block box.
            app.contextMenu(tree, "Create Duplicate Above");
            var upper = (Block) items(app).get(1);
            assertEquals(2.4, upper.getLocation().getZ(), 1e-9);
            assertEquals(12, app.ui(() -> app.controller().getModel().getFaces().size()));

            select(app, block, upper);
            // Comparing the whole list checks both which entries a two-block selection offers and
            // their order. Split Solid, Ungroup and the unit switches are absent.
            assertEquals(List.of("Delete", "Create Solid (Union)", "Create Group", "Convert to Prisms", "Create Duplicate Above", "Hide", "Show"),
                    app.contextMenu(tree));
            app.contextMenu(tree, "Create Group");
            // The group takes the blocks' place at index 0 and keeps them in selection order; the
            // tree shows it as the first child of the top row.
            var group = (Group) items(app).get(0);
            assertEquals(List.of(block, upper), group.getChildren());
            assertEquals("Group", app.ui(() -> tree.getItem(0).getItem(0).getText()));
            // Moved as a group, the blocks keep their place once ungrouped.
            select(app, group);
            // Setting the group's X to 3 must reach both children, which is what the ungroup check
            // below reads back as 3.0 each.
            BuildingTreeTest.edit(app, "X", "3");
            app.contextMenu(tree, "Ungroup");
            assertEquals(List.of(block, upper), items(app));
            assertEquals(List.of(3.0, 3.0), List.of(block.getLocation().getX(), upper.getLocation().getX()));

            select(app, block, upper);
            // Union then Split must give back the same two block instances in their original
            // order, not copies.
            app.contextMenu(tree, "Create Solid (Union)");
            var solid = (CompoundSolid) items(app).get(0);
            select(app, solid);
            app.contextMenu(tree, "Split Solid");
            assertEquals(List.of(block, upper), items(app));

            select(app, upper);
            app.contextMenu(tree, "Hide");
            // Only the upper block is hidden, so 6 of its 12 faces stay visible; Show and Delete
            // below still act on that block, which stays selected.
            assertEquals(6, app.ui(() -> app.controller().getModel().getVisibleFaces().size()));
            app.contextMenu(tree, "Show");
            assertEquals(12, app.ui(() -> app.controller().getModel().getVisibleFaces().size()));
            app.contextMenu(tree, "Delete");
            assertEquals(List.of(block), items(app));
            assertEquals(6, app.ui(() -> app.controller().getModel().getFaces().size()));

            // On an opening row, which also carries its block, Delete removes the opening alone.
            var window = new Opening(0.5, 1, 0.9, 1.2, Opening.OpeningType.WINDOW);
            // The window is added straight to the model, so refreshModel is needed for the tree to
            // get a row for it.
            app.ui(() -> {
                block.getExteriorWalls().get(0).getOpenings().add(window);
                app.controller().refreshModel();
            });
            select(app, window);
            app.contextMenu(tree, "Delete");
            assertEquals(List.of(block), items(app));
            assertEquals(List.of(), block.getExteriorWalls().get(0).getOpenings());

            select(app, building);
            // Once the building is in IP units, its menu offers only the switch back to SI.
            app.contextMenu(tree, "Change to IP Units");
            assertEquals(Units.IP, building.getUnits());
            assertEquals(List.of("Change to SI Units"), app.contextMenu(tree));
        });
    }

    @Test
    void planAnd3dMenusConvertBetweenBlockPrismMeshAndPolygons() throws Exception {
        AppHarness.run(app -> {
            // The main 3D canvas; top is the centre of the block's top face, at x 4, y 5 and
            // height 2.4.
            var canvas = app.view.getMainCanvas();
            var top = new Vector3d(4, 5, 2.4);
            select(app, items(app).get(0));
            // The plan canvas menu acts on the selection made in the tree, so no plan click is
            // needed.
            app.contextMenu(app.view.getPlanCanvas().getControl(), "Convert to Prisms");
            assertInstanceOf(Prism.class, items(app).getFirst());
            // Clicking the top face in 3D selects the item that now owns it, whatever its type.
            click3d(app, top);
            // The right press that opens the menu gets no mouseUp; a move after it is no drag and
            // leaves the view as it was.
            var shown = app.at(canvas, 4, 5, 2.4);
            // Button 3 at the projected screen point of the top face; app.at gives that point so
            // it can be compared again after the move.
            app.ui(() -> AppHarness.send(canvas, SWT.MouseDown, shown[0], shown[1], 3, 0));
            app.contextMenu(canvas, "Convert to Block");
            app.ui(() -> AppHarness.send(canvas, SWT.MouseMove, shown[0] + 40, shown[1], 0, 0));
            // Equal screen positions before and after the move show that the camera did not turn
            // or pan.
            assertArrayEquals(shown, app.at(canvas, 4, 5, 2.4));
            assertInstanceOf(Block.class, items(app).getFirst());
            click3d(app, top);
            app.contextMenu(canvas, "Convert to Prisms");
            click3d(app, top);
            app.contextMenu(canvas, "Convert to Mesh");
            var mesh = (Mesh) items(app).getFirst();
            var firstFace = mesh.getFaces().get(0);
            click3d(app, top);
            app.contextMenu(canvas, "Flip");
            // Flip must reverse the point order of the mesh's faces; the first face is the one
            // checked.
            assertEquals(firstFace.reversed(), mesh.getFaces().get(0));
            click3d(app, top);
            app.contextMenu(canvas, "Convert to Polygons");
            // A mesh from one box turns into six polygons, one for each face.
            assertEquals(6, items(app).size());
            assertTrue(items(app).stream().allMatch(Polygon.class::isInstance));

            // A box drag over the whole view selects the six polygons, which close a shell.
            app.ui(() -> {
                // Button 1 goes down one pixel in from the top-left corner and is released one
                // pixel in from the bottom-right, with BUTTON1 held during the move, so the box
                // covers the whole view.
                AppHarness.send(canvas, SWT.MouseDown, 1, 1, 1, 0);
                AppHarness.send(canvas, SWT.MouseMove, canvas.getSize().x - 2, canvas.getSize().y - 2, 1, SWT.BUTTON1);
                AppHarness.send(canvas, SWT.MouseUp, canvas.getSize().x - 2, canvas.getSize().y - 2, 1, 0);
            });
            app.contextMenu(canvas, "Convert to Mesh");
            assertInstanceOf(Mesh.class, items(app).getFirst());
            // The six closed faces merge into one mesh that replaces all of them.
            assertEquals(1, items(app).size());
        });
    }

    @Test
    void convertToPrismsGivesTheRoomAroundABranchingSpurOfInteriorWalls() {
        // A 10 by 10 room with four interior walls: a spur from the corner (0, 0) to (3, 3) that
        // branches to (5, 3) and (3, 5), with (5, 3) forking on to (6, 2).
        var block = new Block();
        block.setHeight(2.4);
        block.setPoints(List.of(new Vector2d(10, 0), new Vector2d(10, 10), new Vector2d(0, 10), new Vector2d(0, 0)));
        // From the corner (0, 0) a wall runs in to (3, 3), where it branches; one branch forks again.
        block.setInteriorWalls(new ArrayList<>(List.of(new Wall(new Vector2d(3, 3), new Vector2d(5, 3)),
                new Wall(new Vector2d(3, 3), new Vector2d(3, 5)), new Wall(new Vector2d(0, 0), new Vector2d(3, 3)),
                new Wall(new Vector2d(5, 3), new Vector2d(6, 2)))));
        // None of these walls reaches the outline a second time, so they enclose no area of their
        // own and the room stays as one prism.
        assertEquals(1, block.toPrisms().size());
    }

    @Test
    void delTakesAnOpeningRowsOpeningAndDeleteAWallFacesBlock() throws Exception {
        AppHarness.run(app -> {
            var block = (Block) items(app).get(0);
            var window = new Opening(0.5, 1, 0.9, 1.2, Opening.OpeningType.WINDOW);
            app.ui(() -> {
                block.getExteriorWalls().get(0).getOpenings().add(window);
                app.controller().refreshModel();
            });
            var tree = tree(app);
            select(app, window);
            // The key event carries SWT.DEL as both its character and its key code, as a real
            // Delete key press does.
            app.ui(() -> AppHarness.key(tree, (char) SWT.DEL, SWT.DEL));
            assertEquals(List.of(block), items(app));
            assertEquals(List.of(), block.getExteriorWalls().get(0).getOpenings());

            // A face of the wall along y = 10, which carries the Wall and the Block.
            click3d(app, new Vector3d(3, 10, 1));
            // Checks that the pick hit the wall itself: the face's data includes the block's third
            // exterior wall.
            assertTrue(app.ui(() -> app.controller().getModel().getSelectedFaces().stream()
                    .anyMatch(face -> face.getData().contains(block.getExteriorWalls().get(2)))));
            // Delete from the 3D menu on a wall face removes the whole block, not only that wall.
            app.contextMenu(app.view.getMainCanvas(), "Delete");
            assertEquals(List.of(), items(app));
            // Each right-click releases the menu before; with nothing selected there is none.
            var menu = app.ui(() -> app.view.getMainCanvas().getMenu());
            assertEquals(List.of(), app.contextMenu(app.view.getMainCanvas()));
            assertTrue(app.ui(() -> menu.isDisposed()));
        });
    }

    /** Answers the open prompt with the text and presses OK. */
    static void answer(AppHarness app, String title, String text) {
        // Waits for the prompt with this title; the first Text in it is the single input field.
        var dialog = app.dialog(title);
        app.ui(() -> {
            AppHarness.find(dialog, Text.class)[0].setText(text);
            AppHarness.press(dialog, "OK");
        });
    }

    @Test
    void polygonMenuRemovesGbxmlPropertiesFlipsExtrudesAndPitches() throws Exception {
        AppHarness.run(app -> {
            var controller = app.controller();
            var floor = new Polygon();
            // A 4 by 3 rectangle at height 3, marked as a gbXML roof with an id, so Remove gbXML
            // properties has something to clear.
            floor.setPoints(List.of(new Vector3d(0, 0, 3), new Vector3d(4, 0, 3), new Vector3d(4, 3, 3), new Vector3d(0, 3, 3)));
            floor.setGbxmlType("Roof");
            floor.setGbxmlId("Surface-1");
            // The copy is taken before the flip and the property removal, so the roof keeps the
            // first point order and its gbXML fields.
            var roof = new Polygon(floor);
            var triangle = new Polygon();
            triangle.setPoints(List.of(new Vector3d(0, 0, 0), new Vector3d(4, 0, 0), new Vector3d(0, 3, 0)));
            app.ui(() -> {
                // Replaces the default block, so the building holds only these three polygons.
                controller.getBuilding().setBuildingItems(List.of(floor, roof, triangle));
                controller.refreshModel();
            });
            var tree = tree(app);
            select(app, floor);
            // A polygon row offers Flip, Extrude, Pitch and Remove gbXML properties, none of the
            // block or solid entries.
            assertEquals(List.of("Delete", "Flip", "Extrude...", "Pitch...", "Remove gbXML properties", "Hide", "Show"), app.contextMenu(tree));
            app.contextMenu(tree, "Remove gbXML properties");
            assertNull(floor.getGbxmlType());
            assertNull(floor.getGbxmlId());
            // The points are read before Flip, so the reversed list can be compared with what Flip
            // leaves.
            var points = floor.getPoints();
            app.contextMenu(tree, "Flip");
            assertEquals(points.reversed(), floor.getPoints());

            app.contextMenu(tree, "Extrude...");
            answer(app, "Extrude", "2");
            // Extruding by 2 appends a prism of height 2 at the end of the list and takes the
            // polygon out.
            var prism = (Prism) items(app).getLast();
            assertEquals(2, prism.getHeight());
            assertFalse(items(app).contains(floor));

            select(app, roof);
            app.contextMenu(tree, "Pitch...");
            answer(app, "Pitch", "1.5");
            assertFalse(items(app).contains(roof));
            // The pitched roof starts at z = 3, so a rise of 1.5 must put its highest generated
            // point at 3 + 1.5 = 4.5.
            assertEquals(4.5, app.ui(() -> items(app).getLast().generateFaces().stream()
                    .flatMap(f -> f.getPoints().stream()).mapToDouble(Vector3d::getZ).max().getAsDouble()), 1e-9);

            // Only rectangles pitch; any other polygon stays as it was.
            select(app, triangle);
            app.contextMenu(tree, "Pitch...");
            answer(app, "Pitch", "1.5");
            assertTrue(items(app).contains(triangle));
        });
    }
}

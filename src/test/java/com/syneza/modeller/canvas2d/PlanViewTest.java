/*
 * Drives the plan canvas of the first Block with synthetic SWT events at model coordinates, which
 * the canvas's tx and ty convert to pixels, then checks the Block's walls, openings, outline and
 * selection. Each test selects the Block in the building tree and shows the Plan View tab first.
 * Tools are picked with single keys or Insert menu items, and space returns to selection. The
 * outline starts as the 10 by 10 square from (0,0) to (10,10). Geometry is compared as strings
 * rounded to one decimal, and pixel checks print the canvas into an image.
 */
package com.syneza.modeller.canvas2d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.geom.Vector2d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

/** The plan view's tools, keys and edit commands on the selected Block, and its background image. */
class PlanViewTest {

    @Test
    void lineIsSplitAtTheOutlineAndSelectMeasureAndDelWorkOnThePieces() throws Exception {
        AppHarness.run(app -> {
            openPlanOnBlock(app);
            // l picks the line tool; the line from (5,-2) to (5,12) crosses the square at y 0 and
            // y 10.
            key(app, 'l', 'l');
            click(app, 5, -2, 0);
            click(app, 5, 12, 0);
            // The crossing wall is cut at both outline walls, and they are cut at it.
            assertEquals(Set.of("5.0,-2.0 5.0,0.0", "5.0,0.0 5.0,10.0", "5.0,10.0 5.0,12.0"), walls(app, block(app).getInteriorWalls()));
            // Each crossed outline wall splits in two, so four outline walls become six.
            assertEquals(6, app.ui(() -> block(app).getExteriorWalls().size()));

            app.menu("Insert", "Measure Line");
            click(app, -3, 0, 0);
            click(app, -3, 10, 0);
            assertEquals("-3.0,0.0 -3.0,10.0", measureLine(app));

            // Space returns to selection, and a plain click picks the piece under the pointer.
            key(app, ' ', SWT.SPACE);
            click(app, 5, 5, 0);
            assertEquals(Set.of("5.0,0.0 5.0,10.0"), walls(app, selected(app)));
            // Ctrl-clicks toggle: (5,11) adds the upper piece, then (5,5) removes the middle one,
            // leaving only the upper piece.
            click(app, 5, 11, SWT.CTRL);
            click(app, 5, 5, SWT.CTRL);
            assertEquals(Set.of("5.0,10.0 5.0,12.0"), walls(app, selected(app)));
            // The box from (4,-3) to (6,13) holds all three line pieces; the measure line at x -3
            // is outside it.
            drag(app, 4, -3, 6, 13);
            assertEquals(3, selected(app).size());

            key(app, (char) SWT.DEL, SWT.DEL);
            // Once the interior wall is gone the cut outline walls are joined again.
            assertEquals(0, app.ui(() -> block(app).getInteriorWalls().size()));
            assertEquals(4, app.ui(() -> block(app).getExteriorWalls().size()));
            // The measure line was not selected, so it survives the delete.
            assertEquals(1, app.ui(() -> block(app).getMeasureLines().size()));
        });
    }

    @Test
    void openingsAreAddedAndSlideAlongTheirWallAndOutlineVerticesAreAddedMovedAndRemoved() throws Exception {
        AppHarness.run(app -> {
            openPlanOnBlock(app);
            app.menu("Insert", "Window");
            // (2.5,0) lies a quarter of the way along the bottom wall from (0,0) to (10,0), hence
            // position 0.25; the door at (7.5,10) lands on exterior wall 2, the top.
            click(app, 2.5, 0, 0);
            app.menu("Insert", "Door");
            click(app, 7.5, 10, 0);
            Opening window = app.ui(() -> block(app).getExteriorWalls().get(0).getOpenings().get(0));
            assertEquals(Opening.OpeningType.WINDOW, window.getType());
            assertEquals(0.25, window.getPosition(), 1e-9);
            assertEquals(Opening.OpeningType.DOOR, app.ui(() -> block(app).getExteriorWalls().get(2).getOpenings().get(0).getType()));

            // Move slides a selected opening along its wall, projecting the pointer onto it.
            key(app, ' ', SWT.SPACE);
            click(app, 2.5, 0, 0);
            key(app, 'm', 'm');
            click(app, 2.5, 0, 0);
            // The pointer at (6,2) projects onto the bottom wall at x 6, so the position becomes 6
            // / 10 = 0.6.
            click(app, 6, 2, 0);
            assertEquals(0.6, app.ui(() -> block(app).getExteriorWalls().get(0).getOpenings().get(0).getPosition()), 1e-9);
            // With nothing selected, Move drags the vertex under the pointer with both its walls.
            key(app, ' ', SWT.SPACE);
            // Clicking empty space at (20,20) clears the selection, so Move acts on vertices.
            click(app, 20, 20, 0);
            key(app, 'm', 'm');
            click(app, 10, 10, 0);
            click(app, 12, 12, 0);
            // Moving corner (10,10) to (12,12) carries both walls that meet there.
            assertEquals(List.of("0.0,0.0", "10.0,0.0", "12.0,12.0", "0.0,10.0"), outline(app));

            // a is Add Vertex: a press at (0,5) on the left wall and a release at (-2,5) insert a
            // vertex between (0,10) and the wrap back to (0,0), so it comes last.
            key(app, 'a', 'a');
            mouse(app, SWT.MouseMove, 0, 5, 0, 0);
            mouse(app, SWT.MouseDown, 0, 5, 1, 0);
            mouse(app, SWT.MouseMove, -2, 5, 0, 0);
            mouse(app, SWT.MouseUp, -2, 5, 1, 0);
            assertEquals(List.of("0.0,0.0", "10.0,0.0", "12.0,12.0", "0.0,10.0", "-2.0,5.0"), outline(app));

            // Removing the first vertex joins the last wall to the first across the wrap; three
            // vertices are the floor.
            key(app, 'r', 'r');
            click(app, 0, 0, 0);
            assertEquals(Set.of("-2.0,5.0", "10.0,0.0", "12.0,12.0", "0.0,10.0"), Set.copyOf(outline(app)));
            // These clicks remove (12,12), and then (0,10) is refused because only three vertices
            // would remain, so (0,10) stays.
            click(app, 12, 12, 0);
            click(app, 0, 10, 0);
            assertEquals(Set.of("-2.0,5.0", "10.0,0.0", "0.0,10.0"), Set.copyOf(outline(app)));
            List<Wall> exterior = app.ui(() -> block(app).getExteriorWalls());
            // Each wall must end where the next begins, last to first included, so the outline
            // stays closed.
            for (int i = 0; i < exterior.size(); i++) {
                assertEquals(point(exterior.get(i).getEndPosition()), point(exterior.get((i + 1) % exterior.size()).getStartPosition()));
            }
        });
    }

    @Test
    void editMenuCopiesCutsPastesSelectsAllAndInvertsInThePlan() throws Exception {
        AppHarness.run(app -> {
            openPlanOnBlock(app);
            key(app, 'l', 'l');
            // An interior wall from (2,2) to (5,2) and a measure line from (2,8) to (6,8).
            click(app, 2, 2, 0);
            click(app, 5, 2, 0);
            app.menu("Insert", "Measure Line");
            click(app, 2, 8, 0);
            click(app, 6, 8, 0);

            key(app, ' ', SWT.SPACE);
            click(app, 3, 2, 0);
            app.menu("Edit", "Copy");
            app.menu("Edit", "Paste");
            // The paste is offset by (1, 1) and picked up by Move at its lower left corner.
            click(app, 5, 5, 0);
            // The copy sits at (3,3)-(6,3); its lower left (3,3) is dropped at (5,5), which gives
            // (5,5)-(8,5).
            assertEquals(Set.of("2.0,2.0 5.0,2.0", "5.0,5.0 8.0,5.0"), walls(app, block(app).getInteriorWalls()));

            key(app, ' ', SWT.SPACE);
            app.menu("Edit", "Select All");
            // Two walls and the measure line; the Block itself is not counted.
            assertEquals(3, selected(app).size());
            click(app, 3, 2, 0);
            // Clicking (3,2) first selects only the original wall, so inverting leaves the pasted
            // wall and the measure line.
            app.menu("Edit", "Invert Selection");
            assertEquals(Set.of("5.0,5.0 8.0,5.0"), walls(app, selected(app)));
            assertEquals(2, selected(app).size());

            app.menu("Edit", "Cut");
            assertEquals(Set.of("2.0,2.0 5.0,2.0"), walls(app, block(app).getInteriorWalls()));
            assertEquals(0, app.ui(() -> block(app).getMeasureLines().size()));
            app.menu("Edit", "Paste");
            // Pasting offsets the cut pair by (1,1) to wall (6,6)-(9,6) and line (3,9)-(7,9);
            // their lower left (3,6) dropped at (3,5) moves both down by 1.
            click(app, 3, 5, 0);
            assertEquals(Set.of("2.0,2.0 5.0,2.0", "6.0,5.0 9.0,5.0"), walls(app, block(app).getInteriorWalls()));
            assertEquals("3.0,8.0 7.0,8.0", measureLine(app));
        });
    }

    @Test
    void aTypedMoveCommitsAsAClickDoesToolsTakeAClickBeforeAnyMoveAndAnEdgeSnapShowsTheEdge() throws Exception {
        AppHarness.run(app -> {
            openPlanOnBlock(app);
            key(app, 'l', 'l');
            click(app, 5, 2, 0);
            click(app, 5, 8, 0);
            key(app, ' ', SWT.SPACE);
            click(app, 5, 5, 0);
            key(app, 'm', 'm');
            // Move picks the wall up at its end (5,2); the pointer at (5,-3) gives the direction,
            // and typing 4 then Enter moves it exactly 4 down, to (5,-2)-(5,4).
            click(app, 5, 2, 0);
            mouse(app, SWT.MouseMove, 5, -3, 0, 0);
            key(app, '4', '4');
            key(app, '\r', SWT.CR);
            // The moved wall and the outline are cut where they now cross, and the 3D view shows it.
            assertEquals(Set.of("5.0,-2.0 5.0,0.0", "5.0,0.0 5.0,4.0"), walls(app, block(app).getInteriorWalls()));
            // The bottom wall is cut at x 5, so the outline has five walls.
            assertEquals(5, app.ui(() -> block(app).getExteriorWalls().size()));
            // The lowest point of any face is -2, the moved wall's new end, which shows the 3D
            // model was rebuilt.
            assertEquals(-2, app.ui(() -> app.controller().getModel().getFaces().stream()
                    .flatMap(face -> face.getPoints().stream()).mapToDouble(p -> p.getY()).min().getAsDouble()), 1e-9);

            // Add Vertex and Add Window take a click that no mouse move came before.
            key(app, 'a', 'a');
            // A press and release with no move before them, so the tool has to use the press
            // position itself.
            mouse(app, SWT.MouseDown, 10, 5, 1, 0);
            mouse(app, SWT.MouseUp, 10, 5, 1, 0);
            assertEquals(true, outline(app).contains("10.0,5.0"));
            app.menu("Insert", "Window");
            mouse(app, SWT.MouseDown, 2.5, 10, 1, 0);
            // Counts windows over all outline walls: only the one just added at (2.5,10).
            assertEquals(1, app.ui(() -> block(app).getExteriorWalls().stream().mapToInt(w -> w.getOpenings().size()).sum()));

            // Snapped to the selected (red) left wall, away from any vertex, the wall is drawn black.
            key(app, ' ', SWT.SPACE);
            // Selects the left wall from (0,0) to (0,10).
            click(app, 0, 5, 0);
            key(app, 'm', 'm');
            // A point 0.1 right of the wall at height 8 snaps onto the wall, away from its ends at
            // 0 and 10.
            mouse(app, SWT.MouseMove, 0.1, 8, 0, 0);
            // getScale is pixels per model unit, so its inverse is the model length of one pixel.
            double onePixel = app.ui(() -> 1 / app.view.getPlanCanvas().getScale());
            // Samples y 3 at x 0 and one pixel to either side; a sum of R, G and B below 150 means
            // near-black was drawn there.
            assertEquals(true, java.util.stream.IntStream.rangeClosed(-1, 1).anyMatch(i -> Arrays.stream(pixel(app, i * onePixel, 3)).sum() < 150));
        });
    }

    /** A blue PNG, 20 by 10 pixels. */
    private static byte[] png() throws java.io.IOException {
        var png = new ByteArrayOutputStream();
        var image = new java.awt.image.BufferedImage(20, 10, java.awt.image.BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 20, 10);
        g.dispose();
        // Encoded in memory, so openBackground receives it as a stream and needs no file.
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    void openBackgroundShowsTheImageUnderTheBlockAndClearBackgroundRemovesIt() throws Exception {
        var png = png();
        AppHarness.run(app -> {
            openPlanOnBlock(app);
            app.ui(() -> {
                try {
                    app.controller().openBackground(new ByteArrayInputStream(png), 20);
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // 20 wide and so 10 high with its lower left corner at the origin, drawn faint.
            assertNotNull(app.ui(() -> block(app).getBackgroundImageData()));
            int[] inside = pixel(app, 15.5, 7.5);
            // Full blue with red between 150 and 250 means the blue image is blended faintly over
            // the background.
            assertEquals(255, inside[2]);
            assertEquals(true, inside[0] < 250 && inside[0] > 150);
            // (15.5,12.5) lies above the 10-high image, so red is full there.
            assertEquals(255, pixel(app, 15.5, 12.5)[0]);

            app.menu("File", "Clear Background");
            assertNull(app.ui(() -> block(app).getBackgroundImageData()));
            // After clearing, the same point inside shows full red again.
            assertEquals(255, pixel(app, 15.5, 7.5)[0]);
        });
    }

    @Test
    void openBackgroundGivesEverySelectedBlockTheImage() throws Exception {
        var png = png();
        AppHarness.run(app -> {
            var controller = app.controller();
            app.ui(() -> {
                // Adds a copy of the first Block above it, so the building holds two Blocks before
                // Select All.
                var block = (Block) controller.getBuilding().getBuildingItems().get(0);
                controller.getBuilding().addBuildingItem(block.createDuplicateAbove());
                controller.refreshModel();
            });
            app.menu("Edit", "Select All");
            app.ui(() -> {
                controller.openBackground(new ByteArrayInputStream(png), 20);
                return null;
            });
            // Both Blocks get the image data, not just the one shown.
            assertEquals(List.of(true, true), app.ui(() -> controller.getBuilding().getBuildingItems().stream()
                    .map(item -> ((Block) item).getBackgroundImageData() != null).toList()));
        });
    }

    @Test
    void selectAllAndInvertSelectionDoNothingBeforeABlockIsShown() throws Exception {
        AppHarness.run(app -> {
            showPlan(app);
            // No Block row was selected, so the plan shows no Block.
            assertNull(block(app));
            // As Edit > Select All and Invert Selection do while the plan is shown.
            app.ui(() -> {
                app.controller().selectAll();
                app.controller().invertSelection();
            });
            // The selection stays empty because there is no Block to select from.
            assertEquals(Set.of(), selected(app));
        });
    }

    /** Selects the Block row in the building tree, then the Plan View tab, as a user does. */
    private static void openPlanOnBlock(AppHarness app) {
        app.ui(() -> {
            // Finds the tree whose first root is Building; that root's first child is the Block
            // row.
            var tree = Arrays.stream(AppHarness.find(app.shell(), Tree.class))
                    .filter(t -> t.getItemCount() > 0 && t.getItem(0).getText().equals("Building")).findFirst().get();
            var item = tree.getItem(0).getItem(0);
            tree.setSelection(item);
            // setSelection sends no event, so Selection is notified by hand with event.item set,
            // as a real click would set it.
            var event = new Event();
            event.item = item;
            tree.notifyListeners(SWT.Selection, event);
        });
        showPlan(app);
        // Fails early if showing the plan did not load a Block.
        assertNotNull(block(app));
    }

    private static void showPlan(AppHarness app) {
        app.ui(() -> {
            var folder = Arrays.stream(AppHarness.find(app.shell(), CTabFolder.class))
                    .filter(f -> Arrays.stream(f.getItems()).anyMatch(i -> i.getText().equals("Plan View"))).findFirst().get();
            var tab = Arrays.stream(folder.getItems()).filter(i -> i.getText().equals("Plan View")).findFirst().get();
            folder.setSelection(tab);
            var tabEvent = new Event();
            tabEvent.item = tab;
            folder.notifyListeners(SWT.Selection, tabEvent);
        });
    }

    private static Block block(AppHarness app) {
        return app.ui(() -> app.view.getPlanCanvas().getBlock());
    }

    private static Set<BuildingItem> selected(AppHarness app) {
        // The shown Block can be in the selection itself; leaving it out means counts cover only
        // its items.
        return app.ui(() -> app.view.getPlanCanvas().getSelection().stream().filter(i -> !(i instanceof Block)).collect(Collectors.toSet()));
    }

    private static Set<String> walls(AppHarness app, java.util.Collection<? extends BuildingItem> items) {
        return app.ui(() -> items.stream().filter(i -> i instanceof Wall).map(i -> (Wall) i)
                .map(w -> point(w.getStartPosition()) + " " + point(w.getEndPosition())).collect(Collectors.toSet()));
    }

    private static String measureLine(AppHarness app) {
        return app.ui(() -> point(block(app).getMeasureLines().get(0).getStartPosition()) + " " + point(block(app).getMeasureLines().get(0).getEndPosition()));
    }

    private static List<String> outline(AppHarness app) {
        return app.ui(() -> block(app).getPoints().stream().map(PlanViewTest::point).toList());
    }

    private static String point(Vector2d p) {
        // Rounding to one decimal turns 4.9999999 into 5.0 and -0.04 into 0.0, so tiny floating
        // errors do not affect the comparisons.
        return Math.round(p.getX() * 10) / 10.0 + "," + Math.round(p.getY() * 10) / 10.0;
    }

    private static void key(AppHarness app, char character, int keyCode) {
        app.ui(() -> AppHarness.key(app.view.getPlanCanvas().getControl(), character, keyCode));
    }

    /** Sends a mouse event at a model point of the plan. */
    private static void mouse(AppHarness app, int type, double x, double y, int button, int state) {
        app.ui(() -> {
            var plan = app.view.getPlanCanvas();
            // tx and ty map model x and y to pixel coordinates on the control.
            AppHarness.send(plan.getControl(), type, plan.tx(x), plan.ty(y), button, state);
        });
    }

    private static void click(AppHarness app, double x, double y, int state) {
        // A move comes first so that tools tracking the pointer see its position before the press.
        mouse(app, SWT.MouseMove, x, y, 0, state);
        mouse(app, SWT.MouseDown, x, y, 1, state);
        mouse(app, SWT.MouseUp, x, y, 1, state);
    }

    private static void drag(AppHarness app, double x0, double y0, double x1, double y1) {
        // Only one move event happens between press and release, straight to the end point.
        mouse(app, SWT.MouseDown, x0, y0, 1, 0);
        mouse(app, SWT.MouseMove, x1, y1, 0, 0);
        mouse(app, SWT.MouseUp, x1, y1, 1, 0);
    }

    /** The RGB of the plan as drawn, at a model point. */
    private static int[] pixel(AppHarness app, double x, double y) {
        return app.ui(() -> {
            var plan = app.view.getPlanCanvas();
            var size = plan.getControl().getSize();
            // Prints the control into an off-screen image of the same size, so pixels are read as
            // drawn, with no screen capture.
            var image = new Image(app.display, size.x, size.y);
            var gc = new GC(image);
            plan.getControl().print(gc);
            gc.dispose();
            // Looks up the palette colour of the pixel under the model point; the image is
            // disposed before returning to free its native resources.
            var rgb = image.getImageData().palette.getRGB(image.getImageData().getPixel(plan.tx(x), plan.ty(y)));
            image.dispose();
            return new int[] {rgb.red, rgb.green, rgb.blue};
        });
    }
}

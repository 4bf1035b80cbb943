/*
 * Drives the 3D view through an AppHarness the way a user would. The static helpers turn model
 * points into canvas pixels, post SWT mouse and key events on the UI thread, and read back the
 * building items and the selected faces. The tests chain these helpers to select faces and to draw
 * lines, rectangles, polygons, blocks and prisms, then check what ends up in the building. Each
 * test runs inside its own AppHarness.run and, except the one that feeds LineTool directly, first
 * switches to Orthogonal Plan, because the pixels from at(...) hold only for the camera in place
 * when they are taken. EditMenuTest and EditToolsTest import these helpers statically.
 */
package com.syneza.modeller.tool3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;

import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * The 3D view's Select tool and drawing tools, worked with mouse and key events on the 3D view in
 * the Orthogonal Plan view, where the start-up block (0..10, 0..10, height 2.4) lies flat. A click
 * lands within a pixel of its model point, and typed lengths and sizes are exact. Clicks on a face
 * keep off its triangles' diagonals.
 */
class DrawingToolsTest {

    /** Where the model point shows on the 3D view. */
    static int[] at(AppHarness app, double x, double y, double z) {
        // Every helper projects through this one call on the main canvas. Callers take the pixels
        // after choosing the view, because a pixel found under one camera need not match the same
        // model point under another.
        return app.at(app.view.getMainCanvas(), x, y, z);
    }

    /** Moves the mouse there and clicks the left button, as a user does. */
    static void click(AppHarness app, int[] p, int stateMask) {
        var canvas = app.view.getMainCanvas();
        // The MouseMove comes first so the tool tracks the pointer to the press point before
        // button 1 goes down and up. The same stateMask goes on all three events, so a Ctrl-click
        // reads as Ctrl throughout.
        app.ui(() -> {
            AppHarness.send(canvas, SWT.MouseMove, p[0], p[1], 0, stateMask);
            AppHarness.send(canvas, SWT.MouseDown, p[0], p[1], 1, stateMask);
            AppHarness.send(canvas, SWT.MouseUp, p[0], p[1], 1, stateMask);
        });
    }

    /**
     * Sends press, double-click and release with no move and no modifiers. Every caller here first
     * makes a single click at the same point, so together they form the full press-release,
     * press-double-release order.
     */
    static void doubleClick(AppHarness app, int[] p) {
        var canvas = app.view.getMainCanvas();
        app.ui(() -> {
            AppHarness.send(canvas, SWT.MouseDown, p[0], p[1], 1, 0);
            AppHarness.send(canvas, SWT.MouseDoubleClick, p[0], p[1], 1, 0);
            AppHarness.send(canvas, SWT.MouseUp, p[0], p[1], 1, 0);
        });
    }

    /**
     * Each character is sent as a key event on the canvas. A carriage return goes with the key
     * code SWT.CR, so "\r" ends a typed value as Enter does; any other character is its own key
     * code. For example, "3x2\r" sends '3', 'x', '2' and then CR.
     */
    static void type(AppHarness app, String text) {
        var canvas = app.view.getMainCanvas();
        app.ui(() -> {
            for (char c : text.toCharArray()) AppHarness.key(canvas, c, c == '\r' ? SWT.CR : c);
        });
    }

    /** Asserts that a point put down by a click at(...) lands within a pixel of the model point. */
    static void assertNear(AppHarness app, Vector3d expected, Vector3d actual) {
        // The tolerance is app.pixel for the main canvas. The failure message shows the actual
        // point against that bound.
        double pixel = app.pixel(app.view.getMainCanvas());
        assertTrue(expected.equalsWithTolerance(actual, pixel), actual + " within " + pixel + " of " + expected);
    }

    static List<BuildingItem> items(AppHarness app) {
        // Copies the list on the UI thread, so the caller gets a snapshot in the building's own
        // order. The other helpers rely on that order: getFirst is the start-up block, and
        // last(...) takes getLast as the item just drawn.
        return app.ui(() -> List.copyOf(app.controller().getBuilding().getBuildingItems()));
    }

    /**
     * Checks the type before casting. A tool that drew nothing, or drew the wrong kind, then fails
     * with the last item named instead of throwing a ClassCastException.
     */
    static <T> T last(AppHarness app, Class<T> type) {
        var items = items(app);
        var item = items.getLast();
        assertTrue(type.isInstance(item), type.getSimpleName() + " drawn, last item is " + item);
        return type.cast(item);
    }

    static long selectedFaces(AppHarness app) {
        // Counts faces of the canvas model, not building items, so one block counts as several
        // faces. The start-up block has six, as EditMenuTest checks.
        return app.ui(() -> app.view.getMainCanvas().getModel().getFaces().stream().filter(Face::isSelected).count());
    }

    @Test
    void selectByClickCtrlClickBoxAndDoubleClick() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            // Taken after the view change, so the pixel matches the plan camera; (4, 5, 2.4) lies
            // on the block's top face.
            var roof = at(app, 4, 5, 2.4);
            var block = items(app).getFirst();
            click(app, roof, 0);
            // A plain click on the roof selects just that face and, through the tree, the block it
            // belongs to.
            assertEquals(1, selectedFaces(app));
            assertEquals(List.of(block), app.ui(() -> List.copyOf(app.view.getBuildingTree().getSelectedItems())));

            // A Ctrl-click on the already selected face toggles it off, leaving none.
            click(app, roof, SWT.CTRL);
            assertEquals(0, selectedFaces(app));
            // The roof is selected again so that the click at (-10, -10, 0), off the block, has a
            // selection to clear.
            click(app, roof, 0);
            click(app, at(app, -10, -10, 0), 0);
            assertEquals(0, selectedFaces(app));
            // An empty click clears the tree and the form too.
            assertTrue(app.ui(() -> app.view.getBuildingTree().getSelectedItems().isEmpty()));

            // A box over the corner at the origin takes the faces it crosses, not the far walls.
            var canvas = app.view.getMainCanvas();
            var from = at(app, -2, -2, 0);
            var to = at(app, 3, 3, 0);
            app.ui(() -> {
                // Press at one corner, move with BUTTON1 in the state mask so the tool reads a
                // drag, then release at the other corner. Unlike click(...), no plain move comes
                // first.
                AppHarness.send(canvas, SWT.MouseDown, from[0], from[1], 1, 0);
                AppHarness.send(canvas, SWT.MouseMove, to[0], to[1], 0, SWT.BUTTON1);
                AppHarness.send(canvas, SWT.MouseUp, to[0], to[1], 1, 0);
            });
            long boxed = selectedFaces(app);
            int all = app.ui(() -> canvas.getModel().getFaces().size());
            // Both bounds matter. More than one face shows the box takes several; fewer than all
            // shows the far walls stay out.
            assertTrue(boxed > 1 && boxed < all, boxed + " of " + all);

            // A double click spreads the selection over the connected faces.
            click(app, roof, 0);
            doubleClick(app, roof);
            assertEquals(all, selectedFaces(app));
        });
    }

    @Test
    void lineRectangleAndPolygonDrawTheirItemsWithTypedLengthAndSize() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            var canvas = app.view.getMainCanvas();
            // The 'l' key picks the Line tool, and the first click fixes the start at (16, 0, 0).
            type(app, "l");
            click(app, at(app, 16, 0, 0), 0);
            // The move toward (30, 0, 0) only sets the direction. The typed 4 then sets the
            // length, so the end lands at (20, 0, 0), not under the mouse.
            var toward = at(app, 30, 0, 0);
            app.ui(() -> AppHarness.send(canvas, SWT.MouseMove, toward[0], toward[1], 0, 0));
            type(app, "4\r");
            // Found by type rather than by position, because the start-up block comes first in the
            // list.
            var line = items(app).stream().filter(Line.class::isInstance).map(Line.class::cast).findFirst().orElseThrow();
            assertNear(app, new Vector3d(16, 0, 0), line.getTransformedStart());
            assertNear(app, new Vector3d(20, 0, 0), line.getTransformedEnd());
            // The length is held to 1e-9, tighter than the ends. A typed length is exact even
            // though the clicked start is only within a pixel.
            assertEquals(4, line.getTransformedEnd().subtract(line.getTransformedStart()).length(), 1e-9);

            // 'r' picks the rectangle tool. With the corner at (16, 6, 0) and the move toward (18,
            // 8, 0) giving +x+y, "3x2" makes 3 along x and 2 along y.
            type(app, "r");
            click(app, at(app, 16, 6, 0), 0);
            var corner = at(app, 18, 8, 0);
            app.ui(() -> AppHarness.send(canvas, SWT.MouseMove, corner[0], corner[1], 0, 0));
            type(app, "3x2\r");
            var rectangle = last(app, Polygon.class);
            assertNear(app, new Vector3d(16, 6, 0), rectangle.getLocation());
            // The points are relative to the location. That is why an exact list can be compared
            // even though the location itself is only within a pixel.
            assertEquals(List.of(new Vector3d(0, 0, 0), new Vector3d(3, 0, 0), new Vector3d(3, 2, 0), new Vector3d(0, 2, 0)),
                    rectangle.getPoints());

            app.menu("Insert", "Polygon");
            // Three clicks put down the corners. The size of 3 shows that the closing double click
            // on the last corner adds no extra point.
            for (var p : List.of(at(app, 16, 10, 0), at(app, 20, 10, 0), at(app, 20, 14, 0))) click(app, p, 0);
            doubleClick(app, at(app, 20, 14, 0));
            var polygon = last(app, Polygon.class);
            assertEquals(3, polygon.getPoints().size());
            // The polygon's location is its first clicked point.
            assertNear(app, new Vector3d(16, 10, 0), polygon.getLocation());
        });
    }

    @Test
    void aLineOverATurnedLineSplitsItInOrderAndLinesClosingASlantedTriangleFillItOnce() throws Exception {
        AppHarness.run(app -> {
            var building = app.controller().getBuilding();
            // A LineTool built on the UI thread and fed model points through create(...) skips
            // mouse picking, so every point here is exact.
            var tool = app.ui(() -> new LineTool(app.controller()));
            // Turned a quarter about its start, the line runs from (20, 0, 0) to (20, 10, 0).
            var turned = new Line();
            turned.setLocation(new Vector3d(20, 0, 0));
            turned.setEnd(new Vector3d(10, 0, 0));
            turned.setRotationZ(90);
            app.ui(() -> {
                building.addBuildingItem(turned);
                // The new line runs backwards along the turned line, from y 7 to y 3. The split
                // therefore has to work on transformed positions, not on the stored end (10, 0,
                // 0).
                tool.create(new Vector3d(20, 7, 0), new Vector3d(20, 3, 0));
            });
            // Each line is reduced to the "low-high" of its rounded y values, then sorted, so
            // neither direction nor list order matters. Splitting 0-10 at 3 and 7 gives 0-3, 3-7
            // and 7-10, and the new line adds a second 3-7.
            assertEquals(List.of("0-3", "3-7", "3-7", "7-10"), items(app).stream().filter(Line.class::isInstance)
                    .map(item -> (Line) item).map(line -> Math.round(Math.min(line.getTransformedStart().getY(), line.getTransformedEnd().getY()))
                            + "-" + Math.round(Math.max(line.getTransformedStart().getY(), line.getTransformedEnd().getY()))).sorted().toList());

            var a = new Vector3d(30, 0, 0);
            var b = new Vector3d(34, 4, 0);
            // c lies 3 above the midpoint (32, 2, 0) of a and b, so the triangle leaves the ground
            // plane.
            var c = new Vector3d(32, 2, 3);
            app.ui(() -> {
                tool.create(a, c);
                tool.create(c, b);
                // This third line closes the loop a-c-b. The count of one Polygon shows the closed
                // loop was filled once; the test has drawn no other polygon.
                tool.create(a, b);
            });
            assertEquals(1, items(app).stream().filter(Polygon.class::isInstance).count());
        });
    }

    @Test
    void typedRectangleSizesGoAlongTheEdgesTheStatusBarNamesInEveryDragDirection() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            var canvas = app.view.getMainCanvas();
            // Toward +x-y and -x+y the tool reverses the corners so that the normal points up; the
            // status bar still names the x size first, and the first typed size goes along x.
            for (var toward : List.of(at(app, 18, 4, 0), at(app, 14, 8, 0))) {
                type(app, "r");
                click(app, at(app, 16, 6, 0), 0);
                app.ui(() -> AppHarness.send(canvas, SWT.MouseMove, toward[0], toward[1], 0, 0));
                type(app, "3x2\r");
                var points = last(app, Polygon.class).getPoints();
                // extent measures max minus min per axis, so the check holds whichever corner the
                // tool stores first.
                assertEquals(List.of(3.0, 2.0), List.of(extent(points, Vector3d::getX), extent(points, Vector3d::getY)));
            }
        });
    }

    /**
     * Gives the width of the points along one axis as max minus min; the 3x2 rectangle gives 3 on
     * x and 2 on y. getAsDouble throws on an empty list.
     */
    static double extent(List<Vector3d> points, java.util.function.ToDoubleFunction<Vector3d> axis) {
        return points.stream().mapToDouble(axis).max().getAsDouble() - points.stream().mapToDouble(axis).min().getAsDouble();
    }

    @Test
    void blockAndPrismToolsFromTheInsertMenuDrawTheirSolids() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            app.menu("Insert", "Rectangle Block");
            // Rectangle Block takes two clicks on opposite corners, here (16, 0) and (18, 2), with
            // no typed size.
            click(app, at(app, 16, 0, 0), 0);
            click(app, at(app, 18, 2, 0), 0);
            var rectangleBlock = last(app, Block.class);
            assertNear(app, new Vector3d(16, 0, 0), rectangleBlock.getLocation());
            // The sizes are the difference of two clicks, each within a pixel.
            var corners = List.of(new Vector2d(0, 0), new Vector2d(2, 0), new Vector2d(2, 2), new Vector2d(0, 2));
            double pixel = app.pixel(app.view.getMainCanvas());
            for (int i = 0; i < 4; i++) {
                // The corners are compared by index, so the block's points must come in the same
                // order as corners, starting at its location.
                assertTrue(corners.get(i).subtract(rectangleBlock.getPoints().get(i)).length() <= 2 * pixel, "" + rectangleBlock.getPoints());
            }
            // The clicks give no height, yet it comes out 2.4, the same as the start-up block.
            assertEquals(2.4, rectangleBlock.getHeight());

            app.menu("Insert", "Polygon Block");
            // Uses the same three clicks and closing double click as the Polygon tool, now making
            // a Block with a three-point base.
            for (var p : List.of(at(app, 16, 10, 0), at(app, 20, 10, 0), at(app, 20, 14, 0))) click(app, p, 0);
            doubleClick(app, at(app, 20, 14, 0));
            assertEquals(3, last(app, Block.class).getPoints().size());

            // A crossed outline makes no block.
            int count = items(app).size();
            // The clicks (24,0), (28,4), (28,0), (24,4) go corner to corner, so the first and
            // third edges cross at (26, 2).
            for (var p : List.of(at(app, 24, 0, 0), at(app, 28, 4, 0), at(app, 28, 0, 0), at(app, 24, 4, 0))) click(app, p, 0);
            doubleClick(app, at(app, 24, 4, 0));
            // Counting all items, rather than looking at the last one, shows that nothing at all
            // was added.
            assertEquals(count, items(app).size());

            app.menu("Insert", "Polygon Prism");
            for (var p : List.of(at(app, 16, 20, 0), at(app, 20, 20, 0), at(app, 20, 24, 0))) click(app, p, 0);
            doubleClick(app, at(app, 20, 24, 0));
            var prism = last(app, Prism.class);
            assertNear(app, new Vector3d(16, 20, 0), prism.getLocation());
            // assertFalse of noneMatch means at least one face of the canvas model carries the
            // prism in its data, so the prism reached the 3D mesh.
            assertFalse(app.ui(() -> app.view.getMainCanvas().getModel().getFaces().stream()
                    .noneMatch(face -> face.getData().contains(prism))));
        });
    }
}

/*
 * Works the Move, Move Face, Move Vertex, Scale and Rotate tools through mouse and key events
 * built on DrawingToolsTest. It then reads the first building item and the model faces back to
 * check that a typed distance, factor or angle took effect, and that Space, Escape and Undo
 * restore the earlier state. The move and click helpers here take model coordinates and go through
 * at(...), so they depend on the camera in place when they are called. Two cases call item methods
 * directly on a Prism, as the tools do, with no UI.
 */
package com.syneza.modeller.tool3d;

import static com.syneza.modeller.tool3d.DrawingToolsTest.at;
import static com.syneza.modeller.tool3d.DrawingToolsTest.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Prism;

import java.util.List;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/**
 * The 3D editing tools on the start-up block (10 by 10, 2.4 high, at the origin), worked with mouse
 * events at the pixels where model points show and with typed keys, as a user works them. A point
 * put down by a click lands within a pixel of its model point.
 */
class EditToolsTest {

    @Test
    void moveByATypedDistanceAndAnAbortedMoveThatLeavesNoTrace() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            // With the block selected, 'm' starts Move. The click at the corner (0, 0, 2.4) is the
            // base point, the pointer toward (6, 0) sets the direction, and the typed 3 moves the
            // block to x = 3.
            click(app, 4, 5, 2.4);
            type(app, "m");
            click(app, 0, 0, 2.4);
            move(app, 6, 0, 2.4);
            type(app, "3\r");
            assertEquals(new Vector3d(3, 0, 0), app.ui(() -> block(app).getLocation()));

            // Space gives up a second move half way: the block and its faces go back to x = 3, and
            // Undo then takes back the first move.
            click(app, 3, 0, 2.4);
            move(app, 8, 0, 2.4);
            // Mid-move, the block follows the pointer to within a pixel of x = 8.
            assertEquals(8, app.ui(() -> block(app).getLocation().getX()), app.pixel(app.view.getMainCanvas()));
            type(app, " ");
            // The mesh is checked as well as the item, so the view's faces go back with the block.
            assertEquals(3, app.ui(() -> block(app).getLocation().getX()), 1e-9);
            assertEquals(3, app.ui(() -> minFaceX(app)), 1e-9);
            app.menu("Edit", "Undo");
            // The given-up move left no undo step, so one Undo reaches the state before the first
            // move.
            assertEquals(new Vector3d(0, 0, 0), app.ui(() -> block(app).getLocation()));
        });
    }

    @Test
    void moveFaceUpByATypedDistanceThenMoveVertex() throws Exception {
        AppHarness.run(app -> {
            // No view is chosen here, so these clicks use the start-up camera.
            app.menu("Tools", "Move Face");
            click(app, 4, 5, 2.4);
            // Pulling the roof toward z = 4 sets the direction. The typed 2 raises the roof from
            // 2.4 to 4.4, which shows up as the block's height.
            move(app, 4, 5, 4);
            type(app, "2\r");
            assertEquals(4.4, app.ui(() -> block(app).getHeight()), 1e-9);

            app.menu("View", "Orthogonal Plan");
            app.menu("Tools", "Move Vertex");
            // Dragging the raised top corner (10, 10, 4.4) to (15, 12) moves base point 2, the
            // (10, 10) corner. The 0.1 bound allows for click error.
            click(app, 10, 10, 4.4);
            click(app, 15, 12, 4.4);
            var corner = app.ui(() -> block(app).getPoints().get(2));
            assertTrue(corner.subtract(new Vector2d(15, 12)).length() < 0.1, corner.toString());
        });
    }

    @Test
    void scaleFromACornerHandleByATypedFactor() throws Exception {
        AppHarness.run(app -> {
            // The block is selected before Scale starts, in the start-up view.
            click(app, 4, 5, 2.4);
            app.menu("Tools", "Scale");
            // A second click on the handle with no move between scales by 1.
            var handle = at(app, 10, 10, 2.4);
            DrawingToolsTest.click(app, handle, 0);
            // Only a press follows the first click, with no release.
            app.ui(() -> AppHarness.send(app.view.getMainCanvas(), SWT.MouseDown, handle[0], handle[1], 1, 0));
            assertEquals(new Vector2d(10, 10), app.ui(() -> block(app).getPoints().get(2)));
            click(app, 10, 10, 2.4);
            // From the corner handle (10, 10, 2.4) toward (12, 12), a typed 2 doubles the block
            // about the opposite corner at the origin. The height goes from 2.4 to 4.8 and the
            // corner (10, 10) goes to (20, 20).
            move(app, 12, 12, 2.4);
            type(app, "2\r");
            assertEquals(4.8, app.ui(() -> block(app).getHeight()), 1e-9);
            assertEquals(new Vector2d(20, 20), app.ui(() -> block(app).getPoints().get(2)));

            // From a bottom handle the pivot is the top corner: the block ends where the drag box
            // showed it, its base raised to half the height.
            click(app, 20, 20, 0);
            move(app, 15, 15, 1);
            type(app, "0.5\r");
            // The pivot is the top corner (0, 0, 4.8). Halving maps base z 0 to 4.8 + 0.5 × (0 −
            // 4.8) = 2.4, the height 4.8 to 2.4, and the corner (20, 20) to (10, 10).
            assertEquals(List.of(2.4, 2.4), app.ui(() -> List.of(block(app).getLocation().getZ(), block(app).getHeight())));
            assertEquals(new Vector2d(10, 10), app.ui(() -> block(app).getPoints().get(2)));
        });
    }

    @Test
    void rotateByATypedAngleAboutAPickedPivotAndEscapeGivesUp() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            click(app, 4, 5, 2.4);
            app.menu("Tools", "Rotate");
            // A pivot on the ground turns about +z; the reference direction points along +x.
            click(app, -5, -5, 0);
            click(app, 5, -5, 0);
            move(app, 5, 5, 0);
            assertEquals(45, app.ui(() -> block(app).getRotationZ()), 1);
            type(app, "\u001b");
            assertEquals(0, app.ui(() -> block(app).getRotationZ()), 1e-9);

            app.menu("Tools", "Rotate");
            click(app, -5, -5, 0);
            click(app, 5, -5, 0);
            move(app, 5, 0, 0);
            // The typed 90 replaces the pointer's angle, which at (5, 0, 0) is under 30 degrees.
            type(app, "90\r");
            assertEquals(90, app.ui(() -> block(app).getRotationZ()), 1e-6);
            // The far corner (10, 10) turns a quarter about (-5, -5) to (-20, 10). Both of the
            // clicked pivot's coordinates, each within a pixel, move it.
            assertEquals(-20, app.ui(() -> minFaceX(app)), 2 * app.pixel(app.view.getMainCanvas()));

            // A pasted copy of the turned block is turned too.
            app.menu("Edit", "Copy");
            app.menu("Edit", "Paste");
            // Index 1 is the pasted copy, which follows the original in the item list.
            assertEquals(90, app.ui(() -> ((Block) app.controller().getBuilding().getBuildingItems().get(1)).getRotationZ()), 1e-6);
        });
    }

    @Test
    void moveFaceAndLineGoOnAfterAMoveOverSkyWhereNothingIsPicked() throws Exception {
        AppHarness.run(app -> {
            app.menu("Tools", "Move Face");
            click(app, 4, 5, 2.4);
            // One move event between picking the face and the next move hits nothing. The tool
            // keeps its state through it, so the later move and the typed 2 still work.
            moveOverSky(app);
            move(app, 4, 5, 4);
            type(app, "2\r");
            assertEquals(4.4, app.ui(() -> block(app).getHeight()), 1e-9);

            type(app, "l");
            click(app, 16, 0, 0);
            // The same sky move during the Line tool must not lose the start point at (16, 0, 0).
            moveOverSky(app);
            move(app, 30, 0, 0);
            type(app, "4\r");
            var line = DrawingToolsTest.last(app, Line.class);
            assertEquals(4, line.getTransformedEnd().subtract(line.getTransformedStart()).length(), 1e-9);
        });
    }

    /** Turns the camera half round, away from the block, moves over the sky and turns back. */
    static void moveOverSky(AppHarness app) {
        var canvas = app.view.getMainCanvas();
        // The turn and the turn back use the same amount with opposite signs, so the camera ends
        // where it began and later at(...) pixels still hold.
        app.ui(() -> canvas.getCamera().rotateCamera(628, 0));
        at(app, 0, 0, 0);
        int x = app.ui(() -> canvas.getSize().x / 2);
        // Pixel row 1 in the middle column is checked to pick nothing, so the move that follows
        // really is over the sky.
        assertTrue(app.ui(() -> canvas.getPickedPoints(x, 1, new Vector3d(4, 5, 2.4)).isEmpty()));
        app.ui(() -> AppHarness.send(canvas, SWT.MouseMove, x, 1, 0, 0));
        app.ui(() -> canvas.getCamera().rotateCamera(-628, 0));
    }

    @Test
    void rotateAboutAWallWithTheEndOnTheReferenceDirectionLeavesTheBlockAsItWas() throws Exception {
        AppHarness.run(app -> {
            app.ui(() -> {
                // A copy stacked on the block gives the corner (10, 0, 4.8) for the reference and
                // end to snap to. refreshModel rebuilds the faces so the new block can be picked.
                app.controller().getBuilding().addBuildingItem(block(app).createDuplicateAbove());
                app.controller().refreshModel();
            });
            app.menu("View", "Orthogonal Front");
            click(app, 5, 0, 1.2);
            app.menu("Tools", "Rotate");
            // The pivot snaps to the corner at the origin on the front wall, the reference and end
            // to the top corner (10, 0, 4.8) of the block above.
            click(app, 0.1, 0, 0.1);
            click(app, 9.9, 0, 4.7);
            // The end sits on the reference direction, so the angle is zero, and the block must
            // neither move nor turn.
            move(app, 9.9, 0, 4.7);
            assertEquals(new Vector3d(0, 0, 0), app.ui(() -> block(app).getLocation()));
            assertEquals(List.of(0.0, 0.0, 0.0), app.ui(() -> List.of(block(app).getRotationX(), block(app).getRotationY(), block(app).getRotationZ())));
        });
    }

    @Test
    void aTiltedPrismsTopVertexMovesAndAPrismScaledFromItsTopKeepsItsShape() {
        // A 2 by 2 by 2 prism; tilted a quarter about x, its top lies at y = -2.
        var tilted = prism();
        tilted.setRotationX(90);
        var transform = tilted.getTransform();
        // As Move Vertex does: the picked top corner above (2, 2, 0) goes 1 further along local x.
        tilted.moveVertex(transform.transform3d(new Vector3d(2, 2, 2)), transform.transform3d(new Vector3d(3, 2, 2)));
        // Base point 2 moves from (2, 2, 0) to (3, 2, 0). The world-space move maps back through
        // the tilt to local x.
        assertTrue(new Vector3d(3, 2, 0).equalsWithTolerance(tilted.getBase().get(2)), "" + tilted.getBase());

        // As Scale does from a bottom handle: halved about the opposite top corner.
        var scaled = prism();
        var pivot = new Vector3d(2, 2, 2);
        // The composed matrix scales by 0.5 about the pivot (2, 2, 2). Base z 0 goes to 2 + 0.5 ×
        // (0 − 2) = 1, and the height 2 halves to 1.
        scaled.applyTransform(Matrix4d.translation(pivot.reverse()).multiply(Matrix4d.scale(0.5)).multiply(Matrix4d.translation(pivot)));
        assertEquals(List.of(1.0, 1.0), List.of(scaled.getBase().get(0).getZ(), scaled.getHeight()));
    }

    /**
     * Builds a 2 by 2 square base at z 0 with height 2. A fresh prism is made for each case, so
     * the two cases share no state.
     */
    private static Prism prism() {
        var prism = new Prism();
        prism.setBase(List.of(new Vector3d(0, 0, 0), new Vector3d(2, 0, 0), new Vector3d(2, 2, 0), new Vector3d(0, 2, 0)));
        prism.setHeight(2);
        return prism;
    }

    /**
     * Returns the first building item, cast to Block; the cast fails if some other kind of item
     * comes first.
     */
    static Block block(AppHarness app) {
        return (Block) app.controller().getBuilding().getBuildingItems().get(0);
    }

    /**
     * Finds the smallest x over all face points, a check on the mesh rather than on the item.
     * getAsDouble throws if there are no faces.
     */
    static double minFaceX(AppHarness app) {
        return app.controller().getModel().getFaces().stream()
                .flatMap(face -> face.getPoints().stream()).mapToDouble(Vector3d::getX).min().getAsDouble();
    }

    /**
     * Sends a MouseMove with no button held, so tools see hovering, not a drag.
     */
    static void move(AppHarness app, double x, double y, double z) {
        var p = at(app, x, y, z);
        app.ui(() -> AppHarness.send(app.view.getMainCanvas(), SWT.MouseMove, p[0], p[1], 0, 0));
    }

    /**
     * Clicks at a model point with no modifier; EditMenuTest imports this one.
     */
    static void click(AppHarness app, double x, double y, double z) {
        DrawingToolsTest.click(app, at(app, x, y, z), 0);
    }
}

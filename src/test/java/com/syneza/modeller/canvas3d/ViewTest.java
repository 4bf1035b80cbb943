/*
 * Drives the running program through AppHarness to check the 3D canvas and the gbXML view. It
 * covers the colour read back from the screen, the GL state left on the canvas's own context,
 * where the cameras sit after each View menu choice, camera moves made by the mouse, hiding
 * interior walls, and hiding the trees. Every touch of SWT widgets, GL or the model goes through
 * app.ui, which runs the code on the display thread and hands its result back. app.at turns a
 * model point into a canvas pixel, and the assertions compare these pixels with tolerances of a
 * few pixels.
 */
package com.syneza.modeller.canvas3d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Wall;
import com.syneza.modeller.tool2d.Intersector;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

/** The 3D view's drawing and camera, and the View menu over the 3D and gbXML views. */
class ViewTest {


    /**
     * Takes the first JoglCanvas found inside the gbXML viewer's control, on the UI thread.
     * Indexing [0] throws if the viewer holds no canvas.
     */
    static JoglCanvas gbxmlCanvas(AppHarness app) {
        return app.ui(() -> AppHarness.find((Composite) app.view.getGbxmlViewer().getControl(), JoglCanvas.class)[0]);
    }

    @Test
    void theBuildingIsDrawnAndStippledGuidesDrawWithoutGlError() throws Exception {
        AppHarness.run(app -> {
            var canvas = app.view.getMainCanvas();
            // app.at gives the canvas pixel of the model point (5, 5, 2.4), which lies at roof
            // height.
            var roof = app.at(canvas, 5, 5, 2.4);
            var rgb = app.ui(() -> {
                // Copies the one screen pixel at that point into a 1 by 1 image. The canvas
                // coordinate is first turned into display coordinates with toDisplay, because a GC
                // made on the display copies from the screen.
                var image = new Image(app.display, 1, 1);
                var gc = new GC(app.display);
                var onScreen = canvas.toDisplay(roof[0], roof[1]);
                gc.copyArea(image, onScreen.x, onScreen.y);
                // The GC and the image hold native resources, so both are disposed before the
                // colour is returned.
                gc.dispose();
                var data = image.getImageData();
                image.dispose();
                // getPixel gives a pixel value, and the palette turns that value into an RGB.
                return data.palette.getRGB(data.getPixel(0, 0));
            });
            // The block's pale orange roof, not the grey background: red well above blue.
            assertTrue(rgb.red - rgb.blue > 30, "roof colour " + rgb);

            // The snap guides' stippled lines, on the view's own GL context: they switch the depth
            // test off and on again without a GL error.
            var errorAndDepthTest = app.ui(() -> {
                // The canvas's context is made current first, so createExternalGLContext wraps
                // that same context. The GL state read below is then the view's own.
                canvas.setCurrent();
                var context = GLDrawableFactory.getFactory(GLProfile.getDefault()).createExternalGLContext();
                context.makeCurrent();
                try {
                    var gl = context.getGL().getGL3();
                    var renderer = new GlRenderer(canvas.getCamera());
                    renderer.init(gl);
                    renderer.startDisplay3d(gl, canvas.getWidth(), canvas.getHeight());
                    // Drains any errors left over from earlier drawing, so the glGetError after
                    // the stipple draw reports only what drawStippleLines caused.
                    while (gl.glGetError() != GL.GL_NO_ERROR) { }
                    renderer.drawStippleLines(gl, List.of(new Vector3d(0, 0, 0), new Vector3d(10, 0, 0)), new Vector4d(1, 0, 0));
                    return List.of(gl.glGetError(), gl.glIsEnabled(GL.GL_DEPTH_TEST));
                } finally {
                    // Released in finally, so the external context is not left current on the UI
                    // thread if drawing throws.
                    context.release();
                }
            });
            // The depth test must be enabled again once drawStippleLines returns.
            assertEquals(List.of(GL.GL_NO_ERROR, true), errorAndDepthTest);
        });
    }

    @Test
    void viewMenuTurnsTheCamerasOfBothViews() throws Exception {
        AppHarness.run(app -> {
            var canvas = app.view.getMainCanvas();
            // Both cameras are checked after every menu choice, so a choice that turns only one of
            // the two views fails.
            var cameras = List.of(canvas.getCamera(), app.view.getGbxmlViewer().getCamera());
            var views = List.of("Orthogonal Plan", "Orthogonal Left", "Orthogonal Right", "Orthogonal Front", "Orthogonal Back");
            // Expected camera positions, in the same order as views. Each is 300 from the origin
            // along one axis, for example Orthogonal Left at (-300, 0, 0).
            var positions = List.of(new Vector3d(0, 0, 300), new Vector3d(-300, 0, 0), new Vector3d(300, 0, 0),
                    new Vector3d(0, -300, 0), new Vector3d(0, 300, 0));
            // The model direction that runs right on the screen, and the one that runs up.
            var rights = List.of(new Vector3d(1, 0, 0), new Vector3d(0, -1, 0), new Vector3d(0, 1, 0), new Vector3d(1, 0, 0), new Vector3d(-1, 0, 0));
            var ups = List.of(new Vector3d(0, 1, 0), new Vector3d(0, 0, 1), new Vector3d(0, 0, 1), new Vector3d(0, 0, 1), new Vector3d(0, 0, 1));
            for (int i = 0; i < views.size(); i++) {
                app.menu("View", views.get(i));
                for (var camera : cameras) {
                    assertTrue(camera.isOrthogonal() && positions.get(i).equalsWithTolerance(camera.getPosition()), views.get(i));
                }
                var origin = app.at(canvas, 0, 0, 0);
                // Points 10 model units along the expected right and up directions. Each must land
                // more than 50 pixels from the origin's pixel, while its other screen coordinate
                // stays within 1 pixel of the origin's.
                var right = rights.get(i).multiply(10);
                var up = ups.get(i).multiply(10);
                var r = app.at(canvas, right.getX(), right.getY(), right.getZ());
                var u = app.at(canvas, up.getX(), up.getY(), up.getZ());
                assertTrue(r[0] > origin[0] + 50 && Math.abs(r[1] - origin[1]) <= 1, views.get(i) + " right " + List.of(origin[0], origin[1], r[0], r[1]));
                // Screen y grows downwards, so a point that is up in the model must get a smaller
                // y.
                assertTrue(u[1] < origin[1] - 50 && Math.abs(u[0] - origin[0]) <= 1, views.get(i) + " up " + List.of(origin[0], origin[1], u[0], u[1]));
            }
            app.menu("View", "Perspective");
            // Perspective must take both cameras out of orthogonal mode.
            assertTrue(cameras.stream().noneMatch(Camera::isOrthogonal));
        });
    }

    @Test
    void cameraToolOrbitsPansZoomsRotatesAndClips() throws Exception {
        AppHarness.run(app -> {
            var canvas = app.view.getMainCanvas();
            var camera = canvas.getCamera();
            // Width and height are read on the UI thread. cx and cy are the centre pixel that all
            // the mouse events below use.
            int cx = app.ui(() -> canvas.getWidth() / 2), cy = app.ui(() -> canvas.getHeight() / 2);
            // Nothing lies under the centre, so the tool works at its default depth of 50.
            assertNull(app.ui(() -> canvas.getPickedDistance(cx, cy)));
            // The pivot lies 50 ahead along the view's axis, through the exact centre.
            Supplier<Vector3d> pivot = () -> app.ui(() -> {
                // Unprojects the centre pixel at depth 0 and at depth 1 to get two points on the
                // centre ray. Their normalised difference is the viewing direction, and the pivot
                // lies 50 along it from the camera.
                var near = canvas.projectScreenToWorld(new Vector3d(canvas.getWidth() / 2., canvas.getHeight() / 2., 0));
                var far = canvas.projectScreenToWorld(new Vector3d(canvas.getWidth() / 2., canvas.getHeight() / 2., 1));
                return camera.getPosition().add(far.subtract(near).normalize().multiply(50));
            });

            // Wheel: a step of a tenth of the depth towards the view.
            app.at(canvas, 0, 0, 0);
            var ahead = pivot.get();
            // One wheel event at the centre, with no button and no modifier keys.
            app.ui(() -> AppHarness.send(canvas, SWT.MouseWheel, cx, cy, 0, 0));
            // Worked number: a tenth of the depth of 50 is 5, so the camera ends 50 - 5 = 45 from
            // the point that lay ahead of it.
            assertEquals(45, camera.getPosition().subtract(ahead).length(), 1e-3);

            // Middle drag: orbits round the point 50 ahead, which stays under the centre.
            app.at(canvas, 0, 0, 0);
            var orbitCentre = pivot.get();
            var before = camera.getPosition();
            // Button 2 is the middle button.
            drag(app, cx, cy, 2, 0);
            assertFalse(before.equalsWithTolerance(camera.getPosition()));
            // The orbit keeps the camera 50 from the centre and keeps the centre within 2 pixels
            // of the middle of the canvas.
            assertEquals(50, camera.getPosition().subtract(orbitCentre).length(), 1e-3);
            var onScreen = app.at(canvas, orbitCentre.getX(), orbitCentre.getY(), orbitCentre.getZ());
            assertTrue(Math.abs(onScreen[0] - cx) <= 2 && Math.abs(onScreen[1] - cy) <= 2, onScreen[0] + "," + onScreen[1]);

            // Shift + middle drag: pans, and the scene follows the mouse.
            drag(app, cx, cy, 2, SWT.SHIFT);
            var afterPan = app.at(canvas, orbitCentre.getX(), orbitCentre.getY(), orbitCentre.getZ());
            // After a drag of 40 pixels to the right, the centre must have moved more than 10
            // pixels right, while its height changes by at most 3 pixels.
            assertTrue(afterPan[0] > cx + 10 && Math.abs(afterPan[1] - cy) <= 3, afterPan[0] + "," + afterPan[1]);

            // Right drag: turns the camera where it stands.
            before = camera.getPosition();
            drag(app, cx, cy, 3, 0);
            // The camera's position is unchanged but the orbit centre's screen x has moved by more
            // than 10 pixels, so only the direction of view turned.
            assertTrue(before.equalsWithTolerance(camera.getPosition()));
            assertTrue(Math.abs(app.at(canvas, orbitCentre.getX(), orbitCentre.getY(), orbitCentre.getZ())[0] - afterPan[0]) > 10);

            // Ctrl + wheel: the clip plane steps up from 1.1 and clipping comes on; the camera stays.
            app.ui(() -> AppHarness.send(canvas, SWT.MouseWheel, cx, cy, 0, SWT.CTRL));
            assertTrue(canvas.getModel().isClipActive());
            // Worked number: one Ctrl + wheel step takes the clip position from 1.1 to 1.8, a step
            // of 0.7.
            assertEquals(1.8, canvas.getModel().getClipPosition(), 1e-9);
            assertTrue(before.equalsWithTolerance(camera.getPosition()));
        });
    }

    @Test
    void theOrthogonalViewZoomedAllTheWayInStaysDrawn() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            var canvas = app.view.getMainCanvas();
            int cx = app.ui(() -> canvas.getWidth() / 2), cy = app.ui(() -> canvas.getHeight() / 2);
            app.ui(() -> {
                // A hundred wheel events in one UI call zoom the plan view in, one step per event.
                for (int i = 0; i < 100; i++) AppHarness.send(canvas, SWT.MouseWheel, cx, cy, 0, 0);
            });
            // The origin still shows at the centre, and a point 5 cm to its right, right of it.
            var origin = app.at(canvas, 0, 0, 0);
            assertTrue(Math.abs(origin[0] - cx) <= 1 && Math.abs(origin[1] - cy) <= 1, origin[0] + "," + origin[1]);
            // 0.05 model units must still land more than 1 pixel right of the origin, so the view
            // keeps a positive scale at its deepest zoom.
            assertTrue(app.at(canvas, 0.05, 0, 0)[0] > origin[0] + 1);
        });
    }

    /** Drags 40 pixels to the right from (x, y) with the button held and the modifier keys. */
    static void drag(AppHarness app, int x, int y, int button, int stateMask) {
        var canvas = app.view.getMainCanvas();
        app.ui(() -> {
            AppHarness.send(canvas, SWT.MouseDown, x, y, button, stateMask);
            // The move carries the held button in its state mask, as SWT sets it during a drag.
            // Button 2 maps to BUTTON2, and every other button maps to BUTTON3.
            AppHarness.send(canvas, SWT.MouseMove, x + 40, y, 0, stateMask | (button == 2 ? SWT.BUTTON2 : SWT.BUTTON3));
            AppHarness.send(canvas, SWT.MouseUp, x + 40, y, button, stateMask);
        });
    }

    @Test
    void hideInteriorWallsInThe3dAndGbxmlViews() throws Exception {
        AppHarness.run(app -> {
            // An interior wall across the start-up block, added as the plan view's Line tool does.
            app.ui(() -> {
                // getFirst and the cast need the first building item to be a Block. Any other
                // first item throws.
                var block = (Block) app.controller().getBuilding().getBuildingItems().getFirst();
                var wall = new Wall(new Vector2d(5, 0), new Vector2d(5, 10));
                block.getInteriorWalls().add(wall);
                Intersector.intersectWalls(block, wall);
                // Fires the change so the views rebuild from the block with its new wall.
                app.controller().getEventBus().fireModelChanged();
            });
            // Refreshes the gbXML as well, so the gbXML canvas also holds interior faces before
            // the first check.
            app.menu("File", "Refresh gbXML");
            var canvases = List.of(app.view.getMainCanvas(), gbxmlCanvas(app));
            for (var canvas : canvases) {
                assertTrue(app.ui(() -> canvas.getModel().getVisibleFaces().stream().anyMatch(Face::isInterior)));
            }
            app.menu("View", "Hide Interior Walls");
            // Each menu choice is checked on both canvases, so a hide or a show that acts on one
            // view only fails the test.
            for (var canvas : canvases) {
                assertTrue(app.ui(() -> canvas.getModel().getVisibleFaces().stream().noneMatch(Face::isInterior)));
            }
            app.menu("View", "Show Interior Walls");
            for (var canvas : canvases) {
                assertTrue(app.ui(() -> canvas.getModel().getVisibleFaces().stream().anyMatch(Face::isInterior)));
            }
        });
    }

    @Test
    void hideAndShowTheGbxmlAndBuildingTrees() throws Exception {
        AppHarness.run(app -> {
            // Trees in the gbXML view, and all trees in the window.
            Supplier<int[]> trees = () -> app.ui(() -> new int[] {
                    AppHarness.find((Composite) app.view.getGbxmlViewer().getControl(), Tree.class).length,
                    AppHarness.find(app.shell(), Tree.class).length});
            // Index 0 counts the trees inside the gbXML view, and index 1 counts every tree in the
            // shell.
            var shown = trees.get();
            // The shell holds at least one tree outside the gbXML view.
            assertTrue(shown[0] > 0 && shown[1] > shown[0]);
            app.menu("View", "Hide Gbxml Tree");
            assertEquals(0, trees.get()[0]);
            app.menu("View", "Hide Building Tree");
            // With both trees hidden, no tree is left anywhere in the shell.
            assertEquals(0, trees.get()[1]);
            // Hiding the building tree also leaves it with no selected items.
            assertEquals(Set.of(), app.ui(() -> app.view.getBuildingTree().getSelectedItems()));
            app.menu("View", "Show Gbxml Tree");
            app.menu("View", "Show Building Tree");
            // Showing both trees again brings the shell's count back to the full count taken at
            // the start.
            assertEquals(shown[1], trees.get()[1]);
        });
    }
}

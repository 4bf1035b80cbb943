/*
 * Drives the Edit menu through app.menu and checks the building items, faces and tree selection
 * that result. It reuses the click, type and count helpers of DrawingToolsTest and EditToolsTest.
 * One test checks cloning directly on new items, with no UI. Each UI test starts from the start-up
 * block, so counts begin at one item and six faces.
 */
package com.syneza.modeller.tool3d;

import static com.syneza.modeller.tool3d.DrawingToolsTest.assertNear;
import static com.syneza.modeller.tool3d.DrawingToolsTest.items;
import static com.syneza.modeller.tool3d.DrawingToolsTest.selectedFaces;
import static com.syneza.modeller.tool3d.DrawingToolsTest.type;
import static com.syneza.modeller.tool3d.EditToolsTest.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.HasLocation;
import com.syneza.modeller.model.building.Line;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Edit menu items while the 3D view is shown, on the start-up block (10 by 10, 2.4 high, at the
 * origin) in the Orthogonal Plan view.
 */
class EditMenuTest {

    @Test
    void undoAndRedoADeleteMadeWithTheDelKey() throws Exception {
        AppHarness.run(app -> {
            // The state saved at start is the first one, so there is nothing before it to undo.
            app.menu("Edit", "Undo");
            // Undo with nothing before the start state leaves the single block in place.
            assertEquals(1, items(app).size());
            app.menu("View", "Orthogonal Plan");
            click(app, 4, 5, 2.4);
            type(app, "\u007f");
            assertEquals(0, items(app).size());
            app.menu("Edit", "Undo");
            assertEquals(1, items(app).size());
            // Undo rebuilds the mesh too: the restored block shows its six faces again.
            assertEquals(6, app.ui(() -> app.controller().getModel().getFaces().size()));
            app.menu("Edit", "Redo");
            assertEquals(0, items(app).size());
        });
    }

    @Test
    void eachPasteAddsItsOwnCopyAndACutCanBeUndone() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            click(app, 4, 5, 2.4);
            app.menu("Edit", "Copy");
            // A paste starts moving the copy from where the original stands; a click puts it down.
            app.menu("Edit", "Paste");
            // Each paste gets its own placing click, so the second paste adds a new copy instead
            // of moving the first one.
            click(app, 20, 0, 0);
            app.menu("Edit", "Paste");
            click(app, 0, 20, 0);
            var placed = locations(app);
            assertEquals(3, placed.size());
            // The original stays exactly at the origin; only the placed copies carry click error.
            assertEquals(new Vector3d(0, 0, 0), placed.get(0));
            assertNear(app, new Vector3d(20, 0, 0), placed.get(1));
            assertNear(app, new Vector3d(0, 20, 0), placed.get(2));

            type(app, " ");
            // The click at (24, 5, 2.4) lands on the top of the copy placed at (20, 0, 0), which
            // is 10 by 10.
            click(app, 24, 5, 2.4);
            app.menu("Edit", "Cut");
            assertEquals(2, items(app).size());
            app.menu("Edit", "Undo");
            // Comparing the whole list shows that Undo puts the cut copy back at its place in the
            // order, not just that the count is restored.
            assertEquals(placed, locations(app));
        });
    }

    @Test
    void aCopyKeepsTheNameAndBackgroundOfABlockAndTheNameAndTurnOfALine() throws Exception {
        var png = new ByteArrayOutputStream();
        // A 2 by 2 PNG written to memory gives setBackgroundImage real image bytes to read.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        var block = new Block();
        block.setName("Office");
        block.setBackgroundImage(new ByteArrayInputStream(png.toByteArray()), 8);
        var line = new Line();
        line.setName("Ridge");
        line.setEnd(new Vector3d(10, 0, 0));
        line.setRotationZ(90);
        var blockCopy = block.clone();
        var lineCopy = line.clone();
        assertEquals(List.of("Office", "Ridge"), List.of(blockCopy.getName(), lineCopy.getName()));
        assertNotNull(blockCopy.getBackgroundImageData());
        // The 8 passed to setBackgroundImage must come back from the copy unchanged.
        assertEquals(8, blockCopy.getBackgroundImageWidthM());
        // Comparing transformed ends checks that the copy keeps the 90 turn as well as the stored
        // end.
        assertEquals(line.getTransformedEnd(), lineCopy.getTransformedEnd());
    }

    static List<Vector3d> locations(AppHarness app) {
        // Casts every item to HasLocation, so it fits only buildings whose items all have a
        // location, as in the paste test.
        return items(app).stream().map(item -> ((HasLocation) item).getLocation()).toList();
    }

    @Test
    void hiddenItemsComeBackThroughSelectAllAndShow() throws Exception {
        AppHarness.run(app -> {
            app.menu("View", "Orthogonal Plan");
            click(app, 4, 5, 2.4);
            app.menu("Edit", "Hide");
            // Hide leaves no visible face, yet the faces remain in the model, so Select All below
            // still reaches all six.
            assertEquals(0, app.ui(() -> app.controller().getModel().getVisibleFaces().size()));
            // An empty click clears the selection first, so Select All starts from nothing.
            click(app, -5, -5, 0);
            app.menu("Edit", "Select All");
            assertEquals(6, selectedFaces(app));
            app.menu("Edit", "Show");
            assertEquals(6, app.ui(() -> app.controller().getModel().getVisibleFaces().size()));
            app.menu("Edit", "Invert Selection");
            // With every face selected, Invert leaves none, both in the 3D model and in the tree.
            assertEquals(0, selectedFaces(app));
            assertEquals(0, app.ui(() -> app.view.getBuildingTree().getSelectedItems().size()));
        });
    }
}

/*
 * Checks that the building tree, the 3D view, the plan canvas, the gbXML view and the property
 * form stay in step. The helpers find the tree among the shell's widgets, select rows or click the
 * 3D view as a user would, and read or edit form fields by their labels. A selection made in one
 * place is checked in the others, and form edits are checked on the items, the tree text and the
 * rebuilt faces. The last test sets the default locale to GERMANY and restores the old one in
 * finally, so later tests keep their locale.
 */
package com.syneza.modeller.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Vector3d;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Opening;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

class BuildingTreeTest {

    /** The building tree's SWT tree: the one whose root row is "Building". */
    static Tree tree(AppHarness app) {
        // Picks the tree by its contents because the shell can hold more than one Tree; get()
        // throws if none has "Building" as its first row.
        return app.ui(() -> Arrays.stream(AppHarness.find(app.shell(), Tree.class))
                .filter(t -> t.getItemCount() > 0 && t.getItem(0).getText().equals("Building")).findFirst().get());
    }

    /** Selects the rows that show these items (an opening row shows its opening) as a click does. */
    static void select(AppHarness app, Object... items) {
        var tree = tree(app);
        app.ui(() -> {
            // Each row's data is a list whose last element is the item or opening the row shows,
            // and a row matches when that element is among the given items. Called with no items,
            // nothing matches and the selection is cleared.
            var rows = allRows(tree.getItems()).stream().filter(row -> {
                var data = (List<?>) VirtualTree.getData(row);
                return List.of(items).contains(data.getLast());
            }).toArray(TreeItem[]::new);
            tree.setSelection(rows);
            // SWT's setSelection sends no event of its own, so a Selection event is sent by hand
            // to run the tree's listener as a click would.
            tree.notifyListeners(SWT.Selection, new Event());
        });
    }

    /**
     * Walks depth first, each row before its children, so rows come in the order the tree shows
     * them when fully expanded.
     */
    static List<TreeItem> allRows(TreeItem[] items) {
        var rows = new ArrayList<TreeItem>();
        for (var item : items) {
            rows.add(item);
            rows.addAll(allRows(item.getItems()));
        }
        return rows;
    }

    /** Clicks the 3D view where the world point shows, as the selection tool takes a click. */
    static void click3d(AppHarness app, Vector3d world) {
        click3d(app, app.view.getMainCanvas(), world);
    }

    static void click3d(AppHarness app, JoglCanvas canvas, Vector3d world) {
        // Waits until the view is drawn at its size, so the projection a click meets is settled.
        var last = new Vector3d[1];
        // Redraws and projects until two calls in a row give a point with x > 0 within half a
        // pixel of each other. last carries the previous projection between calls of the lambda,
        // which can write to it only through the one-element array.
        app.waitUntil(() -> {
            canvas.redraw();
            var p = canvas.projectWorldToScreen(world);
            var settled = last[0] != null && p.getX() > 0 && p.subtract(last[0]).length() < 0.5;
            last[0] = p;
            return settled;
        });
        app.ui(() -> {
            // Sends press and release only, with no MouseMove first, at the settled point
            // truncated to ints.
            AppHarness.send(canvas, SWT.MouseDown, (int) last[0].getX(), (int) last[0].getY(), 1, 0);
            AppHarness.send(canvas, SWT.MouseUp, (int) last[0].getX(), (int) last[0].getY(), 1, 0);
        });
    }

    static List<String> selectedRows(AppHarness app) {
        var tree = tree(app);
        return app.ui(() -> Arrays.stream(tree.getSelection()).map(TreeItem::getText).toList());
    }

    /** The property form's field beside the label, e.g. "Height". */
    static Control field(AppHarness app, String label) {
        var tree = tree(app);
        return app.ui(() -> {
            // Searches every control under the tree's grandparent in the order find returns them.
            // The field is the control right after the label whose text is the name followed by ":
            // ".
            var children = AppHarness.find(tree.getParent().getParent(), Control.class);
            for (int i = 0; i < children.length - 1; i++) {
                if (children[i] instanceof Label l && l.getText().equals(label + ": ")) return children[i + 1];
            }
            throw new AssertionError("no field " + label);
        });
    }

    /** Types into the field and presses Enter. */
    static void edit(AppHarness app, String label, String value) {
        var text = (Text) field(app, label);
        app.ui(() -> {
            text.setText(value);
            // DefaultSelection is the event Enter sends on a Text, so the value is applied just as
            // Enter would apply it.
            text.notifyListeners(SWT.DefaultSelection, new Event());
        });
    }

    static String text(AppHarness app, String label) {
        var text = (Text) field(app, label);
        return app.ui(() -> text.getText());
    }

    @Test
    void selectionFollowsBetweenTreeAnd3dPlanAndGbxmlViews() throws Exception {
        AppHarness.run(app -> {
            var window = GbxmlViewTest.refreshWithWindow(app);
            var controller = app.controller();
            var block = (Block) controller.getBuilding().getBuildingItems().get(0);
            select(app, block);
            // Selecting the block row selects every one of its faces in 3D and puts the block on
            // the plan canvas.
            assertTrue(app.ui(() -> controller.getModel().getFaces().stream().allMatch(f -> f.isSelected())));
            assertEquals(block, app.ui(() -> app.view.getPlanCanvas().getBlock()));
            assertTrue(app.ui(() -> GbxmlViewTest.canvas(app).getModel().getSelectedFaces().size() > 0));

            // A click on the window in the plan selects its row and its face.
            var plan = app.view.getPlanCanvas();
            app.ui(() -> {
                AppHarness.send(plan.getControl(), SWT.MouseDown, plan.tx(5), plan.ty(0), 1, 0);
                AppHarness.send(plan.getControl(), SWT.MouseUp, plan.tx(5), plan.ty(0), 1, 0);
            });
            assertEquals(List.of("WINDOW"), selectedRows(app));
            // Faces carry several data objects; only Openings are kept, and the set must hold just
            // the window.
            assertEquals(Set.of(window), app.ui(() -> controller.getModel().getSelectedFaces().stream()
                    .flatMap(f -> f.getData().stream()).filter(Opening.class::isInstance).collect(Collectors.toSet())));

            // select with no items clears the tree first, so the row seen next comes from the 3D
            // click alone.
            select(app);
            click3d(app, new Vector3d(4, 5, 2.4));
            assertEquals(List.of("Block"), selectedRows(app));
        });
    }

    @Test
    void propertyFormEditsChangeTheItemOrOpeningAndTheViews() throws Exception {
        AppHarness.run(app -> {
            var controller = app.controller();
            var block = (Block) controller.getBuilding().getBuildingItems().get(0);
            var tree = tree(app);
            select(app, block);
            edit(app, "Name", "Office");
            edit(app, "X", "5");
            edit(app, "Rot Z", "90");
            edit(app, "Height", "3");
            assertEquals("Office", app.ui(() -> tree.getItem(0).getItem(0).getText()));
            assertEquals(List.of(5.0, 90.0, 3.0), List.of(block.getLocation().getX(), block.getRotationZ(), block.getHeight()));
            // The highest face point sits at the new height 3, which shows the mesh was rebuilt
            // after the form edits.
            assertEquals(3, app.ui(() -> controller.getModel().getFaces().stream()
                    .flatMap(f -> f.getPoints().stream()).mapToDouble(Vector3d::getZ).max().getAsDouble()), 1e-9);

            var opening = new Opening(0.5, 1, 0.9, 1.2, Opening.OpeningType.WINDOW);
            app.ui(() -> {
                block.getExteriorWalls().get(0).getOpenings().add(opening);
                // refreshModel after adding the opening to the wall lets the tree and faces
                // include it before it is selected.
                controller.refreshModel();
            });
            select(app, opening);
            var type = (Combo) field(app, "Type");
            app.ui(() -> {
                type.setText("DOOR");
                // A Combo change is applied through its Selection event, not through Enter as on
                // the Text fields.
                type.notifyListeners(SWT.Selection, new Event());
            });
            edit(app, "Position", "0.25");
            edit(app, "Width", "2");
            edit(app, "Start Height", "0.5");
            // With the opening selected, the form's "Height" field belongs to the opening, not the
            // block.
            edit(app, "Height", "2");
            assertEquals(Opening.OpeningType.DOOR, opening.getType());
            assertEquals(List.of(0.25, 2.0, 0.5, 2.0), List.of(opening.getPosition(), opening.getWidth(), opening.getStartHeight(), opening.getHeight()));
            assertEquals("DOOR", app.ui(() -> tree.getItem(0).getItem(0).getItem(0).getText()));
            assertTrue(app.ui(() -> controller.getModel().getFaces().stream().anyMatch(f -> f.isOpening()
                    && f.getPoints().stream().mapToDouble(Vector3d::getZ).max().getAsDouble() == 2)));

            // Differing values show [MULTIPLE], which Enter leaves alone; an edit writes every item.
            var upper = app.ui(() -> {
                var b = block.createDuplicateAbove();
                // The copy above is shifted 2 along x, so the two X values differ, 5 and 7, and
                // the field shows [MULTIPLE].
                b.setLocation(b.getLocation().add(new Vector3d(2, 0, 0)));
                controller.getBuilding().addBuildingItem(b);
                controller.refreshModel();
                return b;
            });
            select(app, block, upper);
            assertEquals("[MULTIPLE]", text(app, "X"));
            // Entering the [MULTIPLE] text unchanged leaves each X as it was, 5 and 7, while the Y
            // edit below writes 1 to both blocks.
            edit(app, "X", "[MULTIPLE]");
            edit(app, "Y", "1");
            assertEquals(List.of(5.0, 7.0, 1.0, 1.0), List.of(block.getLocation().getX(), upper.getLocation().getX(), block.getLocation().getY(), upper.getLocation().getY()));
        });
    }

    @Test
    void aFieldLeftUneditedKeepsItsValueInACommaLocale() throws Exception {
        var locale = Locale.getDefault();
        // GERMANY uses a comma as its decimal separator, so the value 2.5 must survive the form
        // under that locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            AppHarness.run(app -> {
                var block = (Block) app.controller().getBuilding().getBuildingItems().get(0);
                app.ui(() -> block.setLocation(new Vector3d(2.5, 0, 0)));
                select(app, block);
                var x = (Text) field(app, "X");
                // A FocusOut with no text change must leave the location at exactly 2.5 rather
                // than rewrite it.
                app.ui(() -> x.notifyListeners(SWT.FocusOut, new Event()));
                assertEquals(2.5, block.getLocation().getX());
            });
        } finally {
            Locale.setDefault(locale);
        }
    }
}

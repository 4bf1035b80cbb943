/*
 * Tests the gbXML View tab: its Spaces, Surfaces and Openings trees, their Delete and Rename
 * menus, the property form beside them, and its own 3D canvas. refreshWithWindow puts a window on
 * the block, runs File > Refresh gbXML and switches to the tab, so every test starts from
 * generated gbXML. The helpers find widgets inside the viewer's control by type and position, then
 * fire the Selection events that SWT does not send for calls made in code. Results are read back
 * both from the widgets and from the building's gbXML via XPath.
 */
package com.syneza.modeller.ui;

import static com.syneza.modeller.ui.BuildingTreeTest.allRows;
import static com.syneza.modeller.ui.BuildingTreeTest.selectedRows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.util.XmlUtil;
import com.syneza.modeller.AppHarness;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Opening;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.Test;

class GbxmlViewTest {

    /**
     * The gbXML schema namespace, used to build and look up elements in the building's document.
     */
    static final Namespace GBXML = Namespace.getNamespace("http://www.gbxml.org/schema");

    static JoglCanvas canvas(AppHarness app) {
        // The viewer's first JoglCanvas, which is its own 3D view, not the main canvas.
        return app.ui(() -> AppHarness.find((Composite) app.view.getGbxmlViewer().getControl(), JoglCanvas.class)[0]);
    }

    /** The Spaces, Surfaces or Openings tree (0, 1, 2). */
    static Tree tab(AppHarness app, int index) {
        return app.ui(() -> AppHarness.find((Composite) app.view.getGbxmlViewer().getControl(), Tree.class)[index]);
    }

    static List<String> rows(AppHarness app, Tree tree) {
        // Flattens every row of the tree, nested ones included, into its first-column text.
        return app.ui(() -> allRows(tree.getItems()).stream().map(TreeItem::getText).toList());
    }

    /** Clicks the first row with that id. */
    static void select(AppHarness app, Tree tree, String text) {
        app.ui(() -> {
            tree.setSelection(allRows(tree.getItems()).stream().filter(r -> r.getText().equals(text)).findFirst().get());
            // setSelection from code fires no Selection event, so one is sent by hand to let the
            // view react as it would to a click.
            tree.notifyListeners(SWT.Selection, new Event());
        });
    }

    /** The property form's combo or list beside the label. */
    static Control field(AppHarness app, String label) {
        return app.ui(() -> {
            // Relies on each field coming right after its label in the order find returns; the
            // loop stops one short of the end because a field must follow its label.
            var children = AppHarness.find((Composite) app.view.getGbxmlViewer().getControl(), Control.class);
            for (int i = 0; i < children.length - 1; i++) {
                if (children[i] instanceof Label l && l.getText().equals(label + ": ")) return children[i + 1];
            }
            throw new AssertionError("no field " + label);
        });
    }

    static void choose(AppHarness app, String label, String value) {
        var combo = (Combo) field(app, label);
        app.ui(() -> {
            // Picks the entry by its shown text, then fires Selection so the form writes the value
            // into the gbXML.
            combo.select(Arrays.asList(combo.getItems()).indexOf(value));
            combo.notifyListeners(SWT.Selection, new Event());
        });
    }

    static List<Element> elements(AppHarness app, String name) {
        // Matches elements with this local name anywhere in the building's gbXML, under the gbxml
        // prefix.
        return app.ui(() -> XmlUtil.runXpathElements(app.controller().getBuilding().getGbxml(), "//gbxml:" + name));
    }

    /** A window on the block's first wall, then File > Refresh gbXML and the gbXML View tab. */
    static Opening refreshWithWindow(AppHarness app) {
        var opening = new Opening(0.5, 1, 0.9, 1.2, Opening.OpeningType.WINDOW);
        app.ui(() -> {
            ((Block) app.controller().getBuilding().getBuildingItems().get(0)).getExteriorWalls().get(0).getOpenings().add(opening);
            app.controller().refreshModel();
        });
        app.menu("File", "Refresh gbXML");
        app.ui(() -> {
            var tabs = AppHarness.find(app.shell(), CTabFolder.class)[0];
            // Tab index 2 is the gbXML View; Selection is fired so the folder brings the page up
            // as a click would.
            tabs.setSelection(2);
            tabs.notifyListeners(SWT.Selection, new Event());
        });
        return opening;
    }

    @Test
    void treeMenusRenameAndDeleteAndPicksSelectTheModelItems() throws Exception {
        AppHarness.run(app -> {
            refreshWithWindow(app);
            var spaces = tab(app, 0);
            select(app, spaces, "Space-1");
            // A space row offers only Delete and Rename....
            assertEquals(List.of("Delete", "Rename..."), app.contextMenu(spaces));
            app.contextMenu(spaces, "Rename...");
            var rename = app.dialog("Rename Space");
            app.ui(() -> {
                // The trailing space in the new name is dropped; the row and every AdjacentSpaceId
                // reference must read exactly Office.
                AppHarness.find(rename, Text.class)[0].setText("Office ");
                AppHarness.press(rename, "OK");
            });
            assertEquals("Office", rows(app, spaces).get(0));
            assertTrue(elements(app, "AdjacentSpaceId").stream().allMatch(e -> e.getAttributeValue("spaceIdRef").equals("Office")));

            var openings = tab(app, 2);
            var openingId = rows(app, openings).get(0);
            select(app, openings, openingId);
            // Deleting the only opening leaves the Openings tree empty.
            app.contextMenu(openings, "Delete");
            assertEquals(List.of(), rows(app, openings));
            var surfaces = tab(app, 1);
            var surfaceCount = rows(app, surfaces).size();
            select(app, surfaces, rows(app, surfaces).get(0));
            app.contextMenu(surfaces, "Delete");
            // Deleting a surface row removes its Surface element from the gbXML, so the count
            // drops by one.
            assertEquals(surfaceCount - 1, elements(app, "Surface").size());
            // With nothing selected, a right-click shows no menu.
            app.ui(() -> surfaces.deselectAll());
            assertEquals(List.of(), app.contextMenu(surfaces));
            // The viewer's canvas keeps one face for each remaining surface, so its face count
            // matches the Surface elements.
            assertEquals(surfaceCount - 1, app.ui(() -> canvas(app).getModel().getFaces().size()));
            select(app, spaces, "Office");
            // Deleting the space removes every AdjacentSpaceId that pointed to it but keeps the
            // surfaces.
            app.contextMenu(spaces, "Delete");
            assertEquals(List.of(), rows(app, spaces));
            assertEquals(List.of(), elements(app, "AdjacentSpaceId"));
            assertEquals(surfaceCount - 1, rows(app, surfaces).size());

            // A pick in the gbXML view's own 3D canvas selects the block it came from.
            BuildingTreeTest.select(app);
            BuildingTreeTest.click3d(app, canvas(app), new Vector3d(4, 5, 2.4));
            assertEquals(List.of("Block"), selectedRows(app));
            assertTrue(app.ui(() -> app.controller().getModel().getFaces().stream().anyMatch(f -> f.isSelected())));
        });
    }

    @Test
    void propertyFormSetsTypesConstructionWindowTypeAndSpaces() throws Exception {
        AppHarness.run(app -> {
            app.ui(() -> {
                var constructions = app.controller().getBuilding().getConstructionsGbxml();
                // A construction and a window type are put in the library before the refresh, so
                // their combos have a name to offer; the form shows names and writes ids.
                constructions.addContent(new Element("Construction", GBXML).setAttribute("id", "c1").addContent(new Element("Name", GBXML).setText("Brick")));
                constructions.addContent(new Element("WindowType", GBXML).setAttribute("id", "w1").addContent(new Element("Name", GBXML).setText("Double")));
            });
            refreshWithWindow(app);
            var surfaces = tab(app, 1);
            var surfaceId = rows(app, surfaces).get(0);
            select(app, surfaces, surfaceId);
            // Selecting a surface row also selects the block it came from in the building tree.
            assertEquals(List.of("Block"), selectedRows(app));
            choose(app, "Surface Type", "Roof");
            choose(app, "Construction", "Brick");
            var surface = elements(app, "Surface").stream().filter(e -> e.getAttributeValue("id").equals(surfaceId)).findFirst().get();
            // The combos show Brick but write its id c1 into constructionIdRef; the surface type
            // is written as shown.
            assertEquals(List.of("Roof", "c1"), List.of(surface.getAttributeValue("surfaceType"), surface.getAttributeValue("constructionIdRef")));
            // The Surfaces tree shows the surface type in its second column.
            assertEquals("Roof", app.ui(() -> surfaces.getItem(0).getText(1)));

            var spaceCombo = app.ui(() -> Arrays.stream(AppHarness.find((Composite) app.view.getGbxmlViewer().getControl(), Combo.class))
                    .filter(c -> (c.getStyle() & SWT.READ_ONLY) == 0).findFirst().get());
            app.ui(() -> {
                spaceCombo.setText("Space-9");
                AppHarness.press(spaceCombo.getParent(), "Add Space");
            });
            // Add Space appends an AdjacentSpaceId after the existing Space-1 and adds a row for
            // the new space on the Spaces tab.
            assertEquals(List.of("Space-1", "Space-9"), surface.getChildren("AdjacentSpaceId", GBXML).stream().map(e -> e.getAttributeValue("spaceIdRef")).toList());
            assertTrue(rows(app, tab(app, 0)).contains("Space-9"));
            // Selecting the surface again rebuilds the form, so the Spaces list is read with both
            // entries in it.
            select(app, surfaces, surfaceId);
            var spaceList = (org.eclipse.swt.widgets.List) field(app, "Spaces");
            app.ui(() -> {
                spaceList.setSelection(new String[] {"Space-1"});
                AppHarness.press(spaceList.getParent(), "Remove Space");
            });
            assertEquals(List.of("Space-9"), surface.getChildren("AdjacentSpaceId", GBXML).stream().map(e -> e.getAttributeValue("spaceIdRef")).toList());

            var openings = tab(app, 2);
            select(app, openings, rows(app, openings).get(0));
            choose(app, "Opening Type", "FixedWindow");
            choose(app, "Window Type", "Double");
            var opening = elements(app, "Opening").get(0);
            // The window type combo shows Double but writes its id w1.
            assertEquals(List.of("FixedWindow", "w1"), List.of(opening.getAttributeValue("openingType"), opening.getAttributeValue("windowTypeIdRef")));

            // With the construction and window type removed from the library, the form shows none.
            app.ui(() -> app.controller().getBuilding().getConstructionsGbxml().removeContent());
            select(app, openings, rows(app, openings).get(0));
            var windowType = (Combo) field(app, "Window Type");
            // A reference to an id that is no longer in the library shows as empty text, not the
            // old id.
            assertEquals("", app.ui(() -> windowType.getText()));
            select(app, surfaces, surfaceId);
            var construction = (Combo) field(app, "Construction");
            assertEquals("", app.ui(() -> construction.getText()));
        });
    }
}

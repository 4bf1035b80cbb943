/*
 * Drives the Edit Constructions dialog and its Constructions, Materials and Windows tabs: new and
 * edited entries, picks from the libraries, layer editing, removal, column sorting and Refresh
 * gbXML. The edit and library dialogs wait until they close, so buttons that open them are pressed
 * through display.asyncExec while the test polls with waitUntil for the dialog by title. Rows are
 * read as their name plus one chosen column, so one string checks both the name and the value
 * typed or carried over. The elements behind rows and the building's gbXML are checked for units
 * and content.
 */
package com.syneza.modeller.ui.construction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syneza.modeller.AppHarness;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.junit.jupiter.api.Test;

class ConstructionsJobsTest {

    /**
     * The gbXML namespace that the dialog's constructions, layers and materials are written in.
     */
    private static final Namespace NS = Namespace.getNamespace("http://www.gbxml.org/schema");

    @Test
    void constructionsNewEditLibraryRemoveAndRefreshGbxml() throws Exception {
        AppHarness.run(app -> {
            var tab = tab(app, "Constructions");
            var table = app.ui(() -> AppHarness.find(tab, Table.class)[0]);
            // New: the row shows what was typed once the edit dialog closes.
            edit(app, tab, "New", "Construction", "Wall A", 2, "0.35");
            assertEquals(List.of("Wall A 0.35"), rows(app, table, 2));

            // Add from Library brings the construction with its layers and materials.
            var library = press(app, tab, "Add from Library", "Construction Library");
            app.ui(() -> {
                select(AppHarness.find(library, Table.class)[0], "Cavity wall, insulated");
                AppHarness.press(library, "Add Construction");
                library.close();
            });
            assertEquals(List.of("Cavity wall, insulated 0.27", "Wall A 0.35"), rows(app, table, 2));
            var materials = app.ui(() -> AppHarness.find(tab(app, "Materials"), Table.class)[0]);
            assertEquals(4, rows(app, materials, 0).size());

            // Edit: a double-click on a layer opens its material; the list shows the rename.
            app.ui(() -> select(table, "Cavity wall, insulated"));
            var construction = press(app, tab, "Edit Construction", "Construction");
            var layers = app.ui(() -> AppHarness.find(construction, org.eclipse.swt.widgets.List.class)[0]);
            // DefaultSelection stands in for a double-click; it is sent asynchronously because the
            // Material dialog it opens waits until it is closed.
            app.display.asyncExec(() -> layers.notifyListeners(SWT.DefaultSelection, new Event()));
            app.waitUntil(() -> app.dialog("Material") != null);
            app.ui(() -> {
                AppHarness.find(app.dialog("Material"), Text.class)[0].setText("Brick");
                AppHarness.press(app.dialog("Material"), "Close");
            });
            app.waitUntil(() -> app.dialog("Material") == null);
            // The layer list shows material names, so renaming the material renames its layer too.
            assertEquals("Brick", app.ui(() -> layers.getItem(0)));
            app.ui(() -> {
                // The third Text of the Construction dialog is the value in the table's third
                // column; the list updates to 0.3 once the dialog closes.
                AppHarness.find(construction, Text.class)[2].setText("0.3");
                AppHarness.press(construction, "Close");
            });
            app.waitUntil(() -> app.dialog("Construction") == null);
            assertEquals(List.of("Cavity wall, insulated 0.3", "Wall A 0.35"), rows(app, table, 2));
            assertTrue(rows(app, materials, 0).contains("Brick"));

            // Remove, then Refresh gbXML carries the constructions into the gbXML.
            app.ui(() -> {
                select(table, "Wall A");
                AppHarness.press(tab, "Remove");
                // Refresh gbXML runs straight after Remove, so the rebuilt gbXML carries only the
                // remaining construction.
                app.controller().refreshGbxml();
            });
            assertEquals(List.of("Cavity wall, insulated 0.3"), rows(app, table, 2));
            var gbxml = app.ui(() -> app.controller().getBuilding().getGbxml().getRootElement());
            assertEquals(List.of("Cavity wall, insulated"), gbxml.getChildren("Construction", NS).stream().map(c -> c.getChildText("Name", NS)).toList());
            // The one remaining construction brings its four Layer elements and the renamed Brick
            // material.
            assertEquals(4, gbxml.getChildren("Layer", NS).size());
            assertTrue(gbxml.getChildren("Material", NS).stream().anyMatch(m -> "Brick".equals(m.getChildText("Name", NS))));
        });
    }

    @Test
    void aConstructionsMaterialRowsRemoveAndMoveTheirOwnLayers() throws Exception {
        AppHarness.run(app -> {
            var tab = tab(app, "Constructions");
            var materialsTab = tab(app, "Materials");
            var library = press(app, tab, "Add from Library", "Construction Library");
            app.ui(() -> {
                select(AppHarness.find(library, Table.class)[0], "Cavity wall, insulated");
                AppHarness.press(library, "Add Construction");
                library.close();
                // A removed material leaves its layer with nothing to show.
                select(AppHarness.find(materialsTab, Table.class)[0], "Mineral wool 100 mm");
                // Taken from the Materials tab while the construction still uses it, before its
                // editor is opened.
                AppHarness.press(materialsTab, "Remove");
                select(AppHarness.find(tab, Table.class)[0], "Cavity wall, insulated");
            });
            var construction = press(app, tab, "Edit Construction", "Construction");
            var layers = app.ui(() -> AppHarness.find(construction, org.eclipse.swt.widgets.List.class)[0]);
            app.ui(() -> {
                layers.select(2);
                // Remove Material takes out the third layer, leaving the two named layers in
                // order.
                AppHarness.press(construction, "Remove Material");
            });
            assertEquals(List.of("Brick, outer leaf", "Lightweight concrete block"), app.ui(() -> List.of(layers.getItems())));
            app.ui(() -> {
                layers.select(1);
                // Move Up on the second layer swaps it with the first.
                AppHarness.press(construction, "Move Up");
            });
            assertEquals(List.of("Lightweight concrete block", "Brick, outer leaf"), app.ui(() -> List.of(layers.getItems())));
            app.ui(() -> AppHarness.press(construction, "Close"));
            app.waitUntil(() -> app.dialog("Construction") == null);
        });
    }

    @Test
    void materialsAndWindowTypesNewEditRemoveLibraryUnitsAndSort() throws Exception {
        AppHarness.run(app -> {
            var materialsTab = tab(app, "Materials");
            var materials = app.ui(() -> AppHarness.find(materialsTab, Table.class)[0]);
            var library = press(app, materialsTab, "Add from Library", "Material Library");
            app.ui(() -> {
                select(AppHarness.find(library, Table.class)[0], "Gypsum plaster");
                AppHarness.press(library, "Add Material");
                library.close();
            });
            // Field 3 of the Material dialog is shown in the table's fourth column.
            edit(app, materialsTab, "New", "Material", "Zinc", 3, "0.001");
            assertEquals(List.of("Gypsum plaster 0.013", "Zinc 0.001"), rows(app, materials, 3));
            // The units are set when the dialog closes.
            assertEquals("Meters", app.ui(() -> ((Element) materials.getItem(1).getData()).getChild("Thickness", NS).getAttributeValue("unit")));
            app.ui(() -> select(materials, "Zinc"));
            edit(app, materialsTab, "Edit Material", "Material", "Zinc sheet", 3, "0.002");
            assertEquals(List.of("Gypsum plaster 0.013", "Zinc sheet 0.002"), rows(app, materials, 3));
            // Zinc sheet stays selected after its edit, so Remove takes it out without a new
            // selection.
            app.ui(() -> AppHarness.press(materialsTab, "Remove"));
            assertEquals(List.of("Gypsum plaster 0.013"), rows(app, materials, 3));

            var windowsTab = tab(app, "Windows");
            var windows = app.ui(() -> AppHarness.find(windowsTab, Table.class)[0]);
            // Field 2 of the WindowType dialog is the U-value shown in the third column.
            edit(app, windowsTab, "New", "WindowType", "A", 2, "10");
            edit(app, windowsTab, "New", "WindowType", "B", 2, "2");
            // Values typed into a new window type get their units when the dialog closes.
            assertEquals("WPerSquareMeterK", app.ui(() -> ((Element) windows.getItem(1).getData()).getChild("U-value", NS).getAttributeValue("unit")));
            app.ui(() -> select(windows, "B"));
            edit(app, windowsTab, "Edit WindowType", "WindowType", "B", 2, "9");
            // A header click sorts by that column (by value), a second click reverses.
            var uValue = app.ui(() -> windows.getColumn(2));
            app.ui(() -> uValue.notifyListeners(SWT.Selection, new Event()));
            // Values sort as numbers: 9 comes before 10, which a text sort would put after it.
            assertEquals(List.of("B 9", "A 10"), rows(app, windows, 2));
            app.ui(() -> uValue.notifyListeners(SWT.Selection, new Event()));
            assertEquals(List.of("A 10", "B 9"), rows(app, windows, 2));
            app.ui(() -> {
                select(windows, "A");
                AppHarness.press(windowsTab, "Remove");
            });
            assertEquals(List.of("B 9"), rows(app, windows, 2));
        });
    }

    /** Opens Edit Constructions from the menu, if not open, and returns the tab's page. */
    private static Composite tab(AppHarness app, String name) {
        // Opens the dialog only once, so later calls in the same test reuse its tabs.
        if (app.dialog("Constructions") == null) {
            app.menu("Constructions", "Edit Constructions");
            app.waitUntil(() -> app.dialog("Constructions") != null);
        }
        // Each TabFolder item's control is the page Composite that holds that tab's table and
        // buttons.
        return app.ui(() -> Arrays.stream(AppHarness.find(app.dialog("Constructions"), TabFolder.class)[0].getItems())
                .filter(item -> item.getText().equals(name)).findFirst().map(item -> (Composite) item.getControl()).get());
    }

    /** Presses the button without blocking the driver, since the edit dialogs wait until closed. */
    private static Shell press(AppHarness app, Composite parent, String button, String title) {
        // Pressing the button runs asynchronously so the dialog it opens does not block the test;
        // waitUntil then polls until a dialog with that title exists.
        app.display.asyncExec(() -> AppHarness.press(parent, button));
        app.waitUntil(() -> app.dialog(title) != null);
        return app.dialog(title);
    }

    /** Opens the edit dialog, types the name and one more field, and closes it. */
    private static void edit(AppHarness app, Composite parent, String button, String title, String name, int field, String value) {
        var dialog = press(app, parent, button, title);
        app.ui(() -> {
            var texts = AppHarness.find(dialog, Text.class);
            // Text 0 is always the name; field picks the one other Text to fill.
            texts[0].setText(name);
            texts[field].setText(value);
            AppHarness.press(dialog, "Close");
        });
        // Waits for the dialog to close, since the table rows and units change only after that.
        app.waitUntil(() -> app.dialog(title) == null);
    }

    private static void select(Table table, String name) {
        // Matches on the first column, then fires Selection, since setSelection from code sends no
        // event.
        table.setSelection(Arrays.stream(table.getItems()).filter(item -> item.getText(0).equals(name)).findFirst().get());
        table.notifyListeners(SWT.Selection, new Event());
    }

    /** Each row as its name and one more column. */
    private static List<String> rows(AppHarness app, Table table, int column) {
        return app.ui(() -> Arrays.stream(table.getItems())
                .map(item -> column == 0 ? item.getText(0) : item.getText(0) + " " + item.getText(column)).toList());
    }
}

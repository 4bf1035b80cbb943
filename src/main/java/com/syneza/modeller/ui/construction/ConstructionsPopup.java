/*
 * Lets the user manage the Construction, Material and WindowType elements held directly under a
 * gbXML element, one tab and one sortable multi-select table each. New appends an element with a
 * generated id and Name, opens an editor for it and selects it; Remove detaches all selected
 * elements; Edit opens an editor for exactly one; the Constructions and Materials tabs can also
 * copy entries from a library document bundled as a resource. After each change refresh rebuilds
 * all three tables from gbxml, restores the previous selections and recomputes which Remove and
 * Edit buttons are enabled. Every table and button must exist before refresh or refreshEnabled
 * runs, which the constructor ensures by building all tabs first.
 */
package com.syneza.modeller.ui.construction;

import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.util.XmlUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.Namespace;

public class ConstructionsPopup {
    /**
     * Every lookup and every new element uses this namespace, so children of gbxml in another
     * namespace never appear in the tables.
     */
    private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

    /**
     * Edited in place: each action below changes it immediately.
     */
    private Element gbxml;
    private Table constructionsTable;
    private Table materialsTable;
    private Table windowTypeTable;
    /**
     * Created during field initialisation, so it exists before the constructor body builds the tab
     * folder inside it.
     */
    private Shell shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
    /**
     * Held as fields so refreshEnabled can toggle Remove and Edit on all three tabs whenever any
     * table's selection changes.
     */
    private Button newConstructionButton;
    private Button removeConstructionButton;
    private Button editConstructionButton;
    private Button newMaterialButton;
    private Button removeMaterialButton;
    private Button editMaterialButton;
    private Button newWindowTypeButton;
    private Button removeWindowTypeButton;
    private Button editWindowTypeButton;
    private Button addConstructionFromLibraryButton;
    private Button addMaterialFromLibraryButton;

    public ConstructionsPopup(Element gbxml) {
        this.gbxml = gbxml;
        // Configure the shell for the Constructions, Materials and Windows view
        shell.setText("Constructions");
        shell.setSize(850, 550);
        shell.setLayout(new GridLayout());

        // Handle escape key to close the shell
        shell.addTraverseListener(e -> {
            if (e.keyCode == SWT.ESC) {
                shell.close();
            }
        });

        // Create the tab folder to hold the tabs
        TabFolder tabFolder = new TabFolder(shell, SWT.NONE);
        tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        {
            // Create a tab item for constructions
            TabItem constructionsTab = new TabItem(tabFolder, SWT.NONE);
            constructionsTab.setText("Constructions");
            {
                // Each tab's composite is a child of the tab folder, as TabItem.setControl
                // requires, and is then bound to its tab.
                var constructionsComposite = new Composite(tabFolder, SWT.NONE);
                constructionsComposite.setLayout(new GridLayout());
                constructionsTab.setControl(constructionsComposite);
                createConstructionsContent(constructionsComposite);
            }

            // Create a tab item for materials
            TabItem materialsTab = new TabItem(tabFolder, SWT.NONE);
            materialsTab.setText("Materials");
            {
                var materialsComposite = new Composite(tabFolder, SWT.NONE);
                materialsComposite.setLayout(new GridLayout());
                materialsTab.setControl(materialsComposite);
                createMaterialsContent(materialsComposite);
            }

            // Create a tab item for windows
            TabItem windowsTab = new TabItem(tabFolder, SWT.NONE);
            windowsTab.setText("Windows");
            {
                var windowsComposite = new Composite(tabFolder, SWT.NONE);
                windowsComposite.setLayout(new GridLayout());
                windowsTab.setControl(windowsComposite);
                createWindowsContent(windowsComposite);
            }
        }

        // Fill the tables
        refresh();
    }

    /**
     * Returns as soon as the shell is shown, without running an event loop of its own.
     */
    public void open() {
        shell.open();
    }

    private void createConstructionsContent(Composite parent) {
        // SWT.MULTI lets Remove act on several rows at once; Edit and double-click act only when
        // exactly one row is selected.
        constructionsTable = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        constructionsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        constructionsTable.setHeaderVisible(true);
        constructionsTable.setLinesVisible(true);
        // These are display headers; the child tags read for each column are given separately in
        // refresh and must stay in the same order.
        createTableColumns(constructionsTable, new String[]{"Name", "Description", "U-Value"}, new int[]{200, 150, 90});
        // refresh is the rebuild step handed to the sorter, and it rebuilds all three tables, each
        // with its own sort column.
        TableSorter.addSortHandlers(constructionsTable, this::refresh);

        var buttonsComposite = new Composite(parent, SWT.NONE);
        var layout = new RowLayout();
        layout.marginLeft = 0;
        buttonsComposite.setLayout(layout);

        newConstructionButton = createButton(buttonsComposite, "New");
        newConstructionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                newConstruction();
            }
        });

        removeConstructionButton = createButton(buttonsComposite, "Remove");
        // Remove and Edit start disabled and are switched by refreshEnabled from the selection
        // count; New and Add from Library are always enabled.
        removeConstructionButton.setEnabled(false);
        removeConstructionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeConstruction();
            }
        });

        editConstructionButton = createButton(buttonsComposite, "Edit Construction");
        editConstructionButton.setEnabled(false);
        editConstructionButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editConstruction();
            }
        });

        addConstructionFromLibraryButton = createButton(buttonsComposite, "Add from Library");
        addConstructionFromLibraryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addConstructionFromLibrary();
            }
        });

        // A plain selection only updates button states; the separate default-selection handler
        // turns a double-click or Enter into an edit.
        constructionsTable.addListener(SWT.Selection, event -> refreshEnabled());
        constructionsTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                editConstruction();
            }
        });
    }

    private void createMaterialsContent(Composite parent) {
        materialsTable = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        materialsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        materialsTable.setHeaderVisible(true);
        materialsTable.setLinesVisible(true);
        // Widths are paired with headers by index, so both arrays here hold five entries, matching
        // the five tags used for materials in refresh.
        createTableColumns(materialsTable, new String[]{"Name", "Description", "R-Value", "Thickness", "Conductivity"}, new int[]{200, 150, 90, 90, 90});
        TableSorter.addSortHandlers(materialsTable, this::refresh);

        var buttonsComposite = new Composite(parent, SWT.NONE);
        var layout = new RowLayout();
        layout.marginLeft = 0;
        buttonsComposite.setLayout(layout);

        newMaterialButton = createButton(buttonsComposite, "New");
        newMaterialButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                newMaterial();
            }
        });

        removeMaterialButton = createButton(buttonsComposite, "Remove");
        removeMaterialButton.setEnabled(false);
        removeMaterialButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeMaterial();
            }
        });

        editMaterialButton = createButton(buttonsComposite, "Edit Material");
        editMaterialButton.setEnabled(false);
        editMaterialButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editMaterial();
            }
        });

        addMaterialFromLibraryButton = createButton(buttonsComposite, "Add from Library");
        addMaterialFromLibraryButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                addMaterialFromLibrary();
            }
        });

        materialsTable.addListener(SWT.Selection, event -> refreshEnabled());
        materialsTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                editMaterial();
            }
        });
    }

    private void createWindowsContent(Composite parent) {
        windowTypeTable = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
        windowTypeTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        windowTypeTable.setHeaderVisible(true);
        windowTypeTable.setLinesVisible(true);
        createTableColumns(windowTypeTable, new String[]{"Name", "Description", "U-Value", "Transmittance"}, new int[]{200, 150, 90, 90});
        TableSorter.addSortHandlers(windowTypeTable, this::refresh);

        var buttonsComposite = new Composite(parent, SWT.NONE);
        var layout = new RowLayout();
        layout.marginLeft = 0;
        buttonsComposite.setLayout(layout);

        newWindowTypeButton = createButton(buttonsComposite, "New");
        newWindowTypeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                newWindowType();
            }
        });

        removeWindowTypeButton = createButton(buttonsComposite, "Remove");
        removeWindowTypeButton.setEnabled(false);
        removeWindowTypeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                removeWindowType();
            }
        });

        editWindowTypeButton = createButton(buttonsComposite, "Edit WindowType");
        editWindowTypeButton.setEnabled(false);
        editWindowTypeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                editWindowType();
            }
        });

        windowTypeTable.addListener(SWT.Selection, event -> refreshEnabled());
        windowTypeTable.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetDefaultSelected(SelectionEvent event) {
                editWindowType();
            }
        });
    }

    private Button createButton(Composite parent, String text) {
        var button = new Button(parent, SWT.PUSH);
        button.setText(text);
        return button;
    }

    /**
     * Widths are read at each name's index, so columnWidths needs at least as many entries as
     * columnNames.
     */
    private void createTableColumns(Table table, String[] columnNames, int[] columnWidths) {
        for (int i = 0; i < columnNames.length; i++) {
            var column = new TableColumn(table, SWT.NONE);
            column.setText(columnNames[i]);
            column.setWidth(columnWidths[i]);
        }
    }

    /**
     * The element is appended to gbxml before the editor opens, so it remains even if the editor
     * changes nothing. Example: with construction_1 and construction_4 present the new id is
     * construction_5, and its Name starts as construction_5.
     */
    private void newConstruction() {
        var constructionId = generateId("construction_", gbxml.getChildren("Construction", GBXMLNAMESPACE));
        var construction = new Element("Construction", GBXMLNAMESPACE).setAttribute("id", constructionId);
        construction.addContent(new Element("Name", GBXMLNAMESPACE).setText(constructionId));
        gbxml.addContent(construction);
        new ConstructionPopup(gbxml, construction).open();
        refresh();
        // selectElements matches rows by the stored Element, so the new row becomes the only
        // selected construction.
        selectElements(constructionsTable, Set.of(construction));
    }

    /**
     * Parses the bundled library again on each click and hands its root to the library dialog,
     * with refresh as its callback so copies show up here as they are made. The stream is closed
     * when the inner try ends, after the dialog has opened; the dialog works on the parsed
     * document, not the stream.
     */
    private void addConstructionFromLibrary() {
        try {
            try (var inputStream = getClass().getResourceAsStream("/com/syneza/modeller/ui/construction/NrmConstructionLibrary.xml")) {
                var nrmConstructionLibrary = XmlUtil.createSaxBuilder().build(inputStream);
                new ConstructionsLibraryPopup(gbxml, nrmConstructionLibrary.getRootElement(), this::refresh).open();
                refresh();
            }
        } catch (IOException | JDOMException e) {
            // Read and parse failures are rethrown unchecked and leave the selection listener.
            throw new RuntimeException("Error adding material from library", e);
        }
    }

    private List<Element> getSelectedConstructions() {
        TableItem[] selection = constructionsTable.getSelection();
        // Maps each selected row back to the Element fillTable stored in it; no selection gives an
        // empty list.
        return ListFunctions.map(Arrays.asList(selection), tableItem -> (Element)tableItem.getData());
    }

    private List<Element> getSelectedMaterials() {
        TableItem[] selection = materialsTable.getSelection();
        return ListFunctions.map(Arrays.asList(selection), tableItem -> (Element)tableItem.getData());
    }

    private List<Element> getSelectedWindowTypes() {
        TableItem[] selection = windowTypeTable.getSelection();
        return ListFunctions.map(Arrays.asList(selection), tableItem -> (Element)tableItem.getData());
    }

    /**
     * Detaching removes each element from gbxml; elements elsewhere that refer to its id are not
     * changed here.
     */
    private void removeConstruction() {
        List<Element> constructions = getSelectedConstructions();
        if (!constructions.isEmpty()) {
            // Detached elements drop out of the selection in refresh because no rebuilt row holds
            // them.
            constructions.forEach(Element::detach);
            refresh();
        }
    }

    private void editConstruction() {
        List<Element> constructions = getSelectedConstructions();
        // Ignored unless exactly one row is selected, matching the Edit button's enable rule.
        if (constructions.size() == 1) {
            new ConstructionPopup(gbxml, constructions.get(0)).open();
            refresh();
        }
    }

    /**
     * Same steps as newConstruction with the prefix material_, except that the editor receives
     * only the material.
     */
    private void newMaterial() {
        var materialId = generateId("material_", gbxml.getChildren("Material", GBXMLNAMESPACE));
        var material = new Element("Material", GBXMLNAMESPACE).setAttribute("id", materialId);
        material.addContent(new Element("Name", GBXMLNAMESPACE).setText(materialId));
        gbxml.addContent(material);
        new MaterialPopup(material).open();
        refresh();
        selectElements(materialsTable, Set.of(material));
    }

    /**
     * Loads the same bundled library as addConstructionFromLibrary, but shows it in the materials
     * dialog.
     */
    private void addMaterialFromLibrary() {
        try {
            try (var inputStream = getClass().getResourceAsStream("/com/syneza/modeller/ui/construction/NrmConstructionLibrary.xml")) {
                var nrmConstructionLibrary = XmlUtil.createSaxBuilder().build(inputStream);
                new MaterialLibraryPopup(gbxml, nrmConstructionLibrary.getRootElement(), this::refresh).open();
                refresh();
            }
        } catch (IOException | JDOMException e) {
            throw new RuntimeException("Error adding material from library", e);
        }
    }

    private void removeMaterial() {
        List<Element> materials = getSelectedMaterials();
        if (!materials.isEmpty()) {
            materials.forEach(Element::detach);
            refresh();
        }
    }

    private void editMaterial() {
        List<Element> materials = getSelectedMaterials();
        if (materials.size() == 1) {
            new MaterialPopup(materials.get(0)).open();
            refresh();
        }
    }

    /**
     * Same steps as newMaterial with the prefix windowtype_, e.g. windowtype_1 when no WindowType
     * id has a numeric suffix.
     */
    private void newWindowType() {
        var windowTypeId = generateId("windowtype_", gbxml.getChildren("WindowType", GBXMLNAMESPACE));
        var windowType = new Element("WindowType", GBXMLNAMESPACE).setAttribute("id", windowTypeId);
        windowType.addContent(new Element("Name", GBXMLNAMESPACE).setText(windowTypeId));
        gbxml.addContent(windowType);
        new WindowTypePopup(windowType).open();
        refresh();
        selectElements(windowTypeTable, Set.of(windowType));
    }

    private void removeWindowType() {
        List<Element> windowTypes = getSelectedWindowTypes();
        if (!windowTypes.isEmpty()) {
            windowTypes.forEach(Element::detach);
            refresh();
        }
    }

    private void editWindowType() {
        List<Element> windowTypes = getSelectedWindowTypes();
        if (windowTypes.size() == 1) {
            new WindowTypePopup(windowTypes.get(0)).open();
            refresh();
        }
    }

    /**
     * Selections are captured before removeAll clears them and restored afterwards by matching
     * stored Elements. JDOM elements compare by identity, so a row is reselected only if it holds
     * the very same node, and elements removed in the meantime are simply not found.
     */
    private void refresh() {
        var selectedConstructions = getSelectedConstructions();
        var selectedMaterials = getSelectedMaterials();
        var selectedWindowTypes= getSelectedWindowTypes();
        constructionsTable.removeAll();
        materialsTable.removeAll();
        windowTypeTable.removeAll();

        // Tags are read in the gbXML namespace by getChildText and must line up with each table's
        // columns by position, since the sort index selects one of them.
        fillTable(constructionsTable, gbxml.getChildren("Construction", GBXMLNAMESPACE), new String[]{"Name", "Description", "U-value"});
        fillTable(materialsTable, gbxml.getChildren("Material", GBXMLNAMESPACE), new String[]{"Name", "Description", "R-value", "Thickness", "Conductivity"});
        fillTable(windowTypeTable, gbxml.getChildren("WindowType", GBXMLNAMESPACE), new String[]{"Name", "Description", "U-value", "Transmittance"});

        selectElements(constructionsTable, new HashSet<>(selectedConstructions));
        selectElements(materialsTable, new HashSet<>(selectedMaterials));
        selectElements(windowTypeTable, new HashSet<>(selectedWindowTypes));

        refreshEnabled();
    }

    /**
     * setSelection replaces rather than adds, so rows whose Element is outside the set lose their
     * selection; an empty set leaves the table unselected.
     */
    private void selectElements(Table table, Set<Element> elements) {
        List<TableItem> selectedItems = ListFunctions.select(Arrays.asList(table.getItems()), item -> elements.contains(item.getData()));
        table.setSelection(selectedItems.toArray(new TableItem[0]));
        // Needed because setting the selection from code sends no selection event, so the table
        // listeners would not update the buttons.
        refreshEnabled();
    }

    /**
     * Remove needs at least one selected row and Edit exactly one; for example, two selected
     * materials enable Remove but not Edit Material.
     */
    private void refreshEnabled() {
        removeConstructionButton.setEnabled(constructionsTable.getSelectionCount() > 0);
        editConstructionButton.setEnabled(constructionsTable.getSelectionCount() == 1);
        removeMaterialButton.setEnabled(materialsTable.getSelectionCount() > 0);
        editMaterialButton.setEnabled(materialsTable.getSelectionCount() == 1);
        removeWindowTypeButton.setEnabled(windowTypeTable.getSelectionCount() > 0);
        editWindowTypeButton.setEnabled(windowTypeTable.getSelectionCount() == 1);
    }

    /**
     * Reads the table's sort column index (-1 when none is set) and direction, sorts by that
     * column's child text, and adds one row per element in the sorted order. Each row stores its
     * Element as data for the selection getters.
     */
    private void fillTable(Table table, List<Element> elements, String[] tags) {
        int sortColumnIndex = Arrays.asList(table.getColumns()).indexOf(table.getSortColumn());
        elements = TableSorter.sortBy(elements, table.getSortDirection() == SWT.UP, element -> getChildText(element, tags[sortColumnIndex]));
        for (Element element : elements) {
            var item = new TableItem(table, SWT.NONE);
            item.setData(element);
            String[] text = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                text[i] = getChildText(element, tags[i]);
            }
            item.setText(text);
        }
    }

    private String getChildText(Element element, String childName) {
        // Namespaced lookup, so a child in no namespace yields an empty cell.
        var child = element.getChild(childName, GBXMLNAMESPACE);
        return child != null ? child.getText() : "";
    }

    // Next free id of the form prefix + number, one above the highest numbered id in use
    private String generateId(String prefix, List<Element> elements) {
        int max = 0;
        for (Element element : elements) {
            var id = element.getAttributeValue("id");
            if (id.startsWith(prefix)) {
                var suffix = id.substring(prefix.length());
                // Only all-digit suffixes count: for construction_2, construction_10 and
                // construction_a the maximum is 10 and the result is construction_11, and an empty
                // list gives construction_1.
                if (suffix.matches("\\d+")) {
                    max = Math.max(max, Integer.parseInt(suffix));
                }
            }
        }
        // Numbers freed by removed elements are not reused, since only the highest number in use
        // matters.
        return prefix + (max + 1);
    }
}

/*
 * Shows the Construction entries of a library document in a sortable, application-modal table and
 * copies a chosen one into the gbXML element passed in. A double-click, Enter or the button copies
 * the construction along with each Layer it references and each Material those layers reference.
 * Any element whose name and id already exist under gbxml is skipped. Copies are cloned and moved
 * into the gbXML namespace, so the library document keeps its own nodes. After each attempt
 * refreshCallback lets the owner redraw its view, while this table is rebuilt only by refresh,
 * which reads the table's current sort column and direction.
 */
package com.syneza.modeller.ui.construction;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class ConstructionsLibraryPopup {
    /**
     * Namespace the copies are moved into; the library itself is read with name-only lookups,
     * which in JDOM match only elements in no namespace.
     */
    private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");
    private final Shell shell;
    private final Table constructionsTable;

    /**
     * Target that copies are appended to as direct children; addIfAbsent checks its existing
     * children by name and id first.
     */
    private final Element gbxml;
    /**
     * Source root; Constructions, Layers and Materials containers are read from it without a
     * namespace.
     */
    private final Element constructionLibrary;
    /**
     * Run after every add attempt, even when no row was selected, so the owner can redraw its own
     * view.
     */
    private final Runnable refreshCallback;

    public ConstructionsLibraryPopup(Element gbxml, Element constructionLibrary, Runnable refreshCallback) {
        this.gbxml = gbxml;
        this.constructionLibrary = constructionLibrary;
        this.refreshCallback = refreshCallback;

        // Create a new shell for the Construction Library view
        shell = new Shell(Display.getCurrent(), SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
        shell.setText("Construction Library");
        shell.setSize(800, 600);
        shell.setLayout(new GridLayout(2, false));

        // Handle escape key to close the shell
        shell.addTraverseListener(e -> {
            if (e.keyCode == SWT.ESC) {
                shell.close();
            }
        });

        // Create the constructions table
        constructionsTable = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
        // Spans both grid columns so the table takes the full width and all spare height above the
        // right-aligned button.
        constructionsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        constructionsTable.setHeaderVisible(true);
        constructionsTable.setLinesVisible(true);

        // Add columns to the table
        for (String title : new String[]{"Name", "Description", "U-Value"}) {
            TableColumn column = new TableColumn(constructionsTable, SWT.NONE);
            column.setText(title);
            column.setWidth(100);
        }

        // Set specific widths for name and description columns
        constructionsTable.getColumn(0).setWidth(200);
        constructionsTable.getColumn(1).setWidth(150);

        // Create the "Add Construction" button
        var addConstructionButton = new Button(shell, SWT.PUSH);
        addConstructionButton.setText("Add Construction");
        // Starts disabled because addConstruction does nothing without a selection; the first row
        // selection enables it and nothing here disables it again.
        addConstructionButton.setEnabled(false);
        addConstructionButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        addConstructionButton.addListener(SWT.Selection, e -> addConstruction());

        // Enable the button on selection; double-click adds the construction directly
        constructionsTable.addSelectionListener(new SelectionListener() {
            // Default selection (double-click or Enter on a row) copies at once, without going
            // through the button.
            @Override public void widgetDefaultSelected(SelectionEvent event) {
                addConstruction();
            }
            @Override public void widgetSelected(SelectionEvent event) {
                addConstructionButton.setEnabled(true);
            }
        });

        // refresh is handed to the sorter as the rebuild step; fillTable reads the sort column and
        // direction back from the table.
        TableSorter.addSortHandlers(constructionsTable, this::refresh);

        // Fills the rows once during construction; open only shows the shell.
        refresh();
    }

    /**
     * Returns as soon as the shell is visible, without an event loop of its own, so the caller
     * learns of copies only through refreshCallback.
     */
    public void open() {
        shell.open();
    }

    /**
     * Copies the selected construction, then matches each LayerId's layerIdRef to a library Layer
     * id, then each of that layer's MaterialId materialIdRef to a Material id, so the references
     * in the copy resolve inside gbxml. Every step goes through addIfAbsent, so a layer shared by
     * two constructions is added once, and a reference with no matching id is simply not copied.
     */
    private void addConstruction() {
        var selectedConstruction = getSelectedConstruction();
        if (selectedConstruction != null) {
            addIfAbsent(selectedConstruction);

            selectedConstruction.getChildren("LayerId").forEach(layerId -> {
                // Every library layer is scanned for each LayerId, so the cost grows with layer
                // references times library layers.
                constructionLibrary.getChild("Layers").getChildren("Layer").forEach(layer -> {
                    if (layer.getAttributeValue("id").equals(layerId.getAttributeValue("layerIdRef"))) {
                        addIfAbsent(layer);

                        layer.getChildren("MaterialId").forEach(materialId -> {
                            constructionLibrary.getChild("Materials").getChildren("Material").forEach(material -> {
                                if (material.getAttributeValue("id").equals(materialId.getAttributeValue("materialIdRef"))) {
                                    addIfAbsent(material);
                                }
                            });
                        });
                    }
                });
            });
        }

        refreshCallback.run();
    }

    /**
     * Matches by element name in the gbXML namespace plus the id text: a library Layer with id L1
     * is skipped when gbxml already holds a gbXML Layer with id L1, even if their contents differ.
     */
    private void addIfAbsent(Element element) {
        List<Element> existing = gbxml.getChildren(element.getName(), GBXMLNAMESPACE);
        boolean alreadyPresent = existing.stream().anyMatch(child -> child.getAttributeValue("id").equals(element.getAttributeValue("id")));
        if (!alreadyPresent) {
            // Cloning leaves the library node in its document and gives a parentless copy, which
            // JDOM requires before addContent.
            gbxml.addContent(toGbxmlNamespace(element.clone()));
        }
    }

    /**
     * Sets the gbXML namespace on the element and, recursively, on all descendant elements so the
     * copy is found by namespaced lookups; attributes keep their own namespaces.
     */
    private static Element toGbxmlNamespace(Element element) {
        element.setNamespace(GBXMLNAMESPACE);
        element.getChildren().forEach(ConstructionsLibraryPopup::toGbxmlNamespace);
        return element;
    }

    private Element getSelectedConstruction() {
        // Get the selected construction from the table and return its Element
        var selection = constructionsTable.getSelection();
        // Only the first selected row counts, and without SWT.MULTI the table allows one anyway;
        // the cast holds because fillTable stores each row's Element as its data.
        return selection.length > 0 ? (Element) selection[0].getData() : null;
    }

    private void refresh() {
        // Clearing the rows also drops the current selection.
        constructionsTable.removeAll();
        // Tags must line up with the table columns by position, since fillTable uses the sort
        // column's index into this array.
        fillTable(constructionsTable, constructionLibrary.getChild("Constructions").getChildren("Construction"), new String[]{"Name", "Description", "U-value"});
    }

    private void fillTable(Table table, List<Element> elements, String[] tags) {
        // indexOf gives the sort column's position, or -1 when no column has been marked for
        // sorting.
        int sortColumnIndex = Arrays.asList(table.getColumns()).indexOf(table.getSortColumn());
        elements = TableSorter.sortBy(elements, table.getSortDirection() == SWT.UP, element -> getChildText(element, tags[sortColumnIndex]));
        for (Element element : elements) {
            var item = new TableItem(table, SWT.NONE);
            // The library Element itself is stored so the selection getter returns the exact node
            // to copy.
            item.setData(element);
            String[] text = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                text[i] = getChildText(element, tags[i]);
            }
            item.setText(text);
        }
    }

    private String getChildText(Element element, String childName) {
        var child = element.getChild(childName);
        // A missing child yields an empty cell rather than an error.
        return child != null ? child.getText() : "";
    }
}

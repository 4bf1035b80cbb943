/*
 * Shows the materials of a construction library in a sortable table and copies a chosen one into a
 * gbXML element. The constructor builds the modal shell, the table and the button, then calls
 * refresh, which reads each Material under the library's Materials child and stores that element
 * on its row. Selecting a row enables the button. Pressing the button or double-clicking a row
 * copies the row's element into gbxml unless one with the same id is already there, then runs the
 * caller's callback. Sorting is delegated to TableSorter, which calls refresh to rebuild the rows.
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

/** Popup for selecting a material to add to a gbXML model */
public class MaterialLibraryPopup {

    private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

    private final Shell shell;
    private final Table materialsTable;
    private final Element gbxml;
    private final Element constructionLibrary;
    /**
     * Run after every add attempt, including when nothing is selected or the material was already
     * present, so the caller can redraw its own view.
     */
    private final Runnable refreshCallback;

    public MaterialLibraryPopup(Element gbxml, Element constructionLibrary, Runnable refreshCallback) {
        this.gbxml = gbxml;
        this.constructionLibrary = constructionLibrary;
        this.refreshCallback = refreshCallback;

        shell = new Shell(Display.getCurrent(), SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
        shell.setText("Material Library");
        shell.setSize(800, 600);
        shell.setLayout(new GridLayout(2, false));
        shell.addTraverseListener(e -> {
            if (e.keyCode == SWT.ESC) shell.close();
        });

        materialsTable = new Table(shell, SWT.FULL_SELECTION | SWT.BORDER);
        materialsTable.setLayoutData(
                new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        materialsTable.setHeaderVisible(true);
        materialsTable.setLinesVisible(true);
        String[] titles = {"Name", "Description", "R-Value", "Thickness", "Conductivity"};
        for (String title : titles) {
            TableColumn column = new TableColumn(materialsTable, SWT.NORMAL);
            column.setText(title);
            column.setWidth(100);
        }
        // Name and Description get wider columns than the 100-pixel width the loop above gives
        // every column.
        materialsTable.getColumn(0).setWidth(200);
        materialsTable.getColumn(1).setWidth(150);

        Button addMaterialButton = new Button(shell, SWT.PUSH);
        addMaterialButton.setText("Add Material");
        // Stays disabled until a row is selected, because addMaterial needs a selected row to
        // copy.
        addMaterialButton.setEnabled(false);
        addMaterialButton.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 2, 1));
        addMaterialButton.addListener(SWT.Selection, e -> addMaterial());

        materialsTable.addSelectionListener(new SelectionListener() {
            @Override public void widgetDefaultSelected(SelectionEvent event) {
                addMaterial();
            }

            @Override public void widgetSelected(SelectionEvent event) {
                addMaterialButton.setEnabled(true);
            }
        });

        // Rows are rebuilt from the library on each sort change, so fillTable can reorder them by
        // the current sort column and direction.
        TableSorter.addSortHandlers(materialsTable, () -> refresh());

        refresh();
    }

    /**
     * Only shows the shell and returns at once, without waiting for the popup to close.
     */
    public void open() {
        shell.open();
    }
    
    private void addMaterial() {
        Element selectedMaterial = getSelectedMaterial();
        if (selectedMaterial != null) {
            addIfAbsent(selectedMaterial);
        }
        refreshCallback.run();
    }

    /**
     * Duplicates are judged by the id attribute among gbxml children that have the same name in
     * the gbXML namespace. For example, if a Material with id "m1" is already present, picking
     * "m1" again adds nothing. The clone leaves the library element where it is and gives gbxml a
     * parentless copy it can adopt.
     */
    private void addIfAbsent(Element element) {
        List<Element> existing = gbxml.getChildren(element.getName(), GBXMLNAMESPACE);
        if (!existing.stream().anyMatch(child -> child.getAttributeValue("id").equals(element.getAttributeValue("id")))) {
            gbxml.addContent(toGbxmlNamespace(element.clone()));
        }
    }

    /**
     * Moves the element and its whole subtree into the gbXML namespace, since getChildren() with
     * no argument returns child elements of every namespace. The element is changed in place and
     * returned for chaining.
     */
    private static Element toGbxmlNamespace(Element element) {
        element.setNamespace(GBXMLNAMESPACE);
        element.getChildren().forEach(MaterialLibraryPopup::toGbxmlNamespace);
        return element;
    }

    private Element getSelectedMaterial() {
        TableItem[] selection = materialsTable.getSelection();
        // Reads back the Element that fillTable attached to the first selected row.
        return selection.length > 0 ? (Element) selection[0].getData() : null;
    }

    private void refresh() {
        materialsTable.removeAll();
        // These lookups use no namespace, so only no-namespace Materials and Material elements in
        // the library are listed. The tag array names XML children, so it spells R-value
        // differently from the column title.
        fillTable(materialsTable, constructionLibrary.getChild("Materials").getChildren("Material"),
                new String[] {"Name", "Description", "R-value", "Thickness", "Conductivity"});
    }

    private void fillTable(Table table, List<Element> elements, String[] tags) {
        // Position of the table's current sort column, which picks the child text the rows are
        // ordered by. The order is ascending when SWT reports the direction UP.
        int sortColumnIndex = Arrays.asList(table.getColumns()).indexOf(table.getSortColumn());
        elements = TableSorter.sortBy(
            elements,
            table.getSortDirection() == SWT.UP,
            element -> getChildText(element, tags[sortColumnIndex]));
        for (Element element : elements) {
            TableItem item = new TableItem(table, SWT.NORMAL);
            item.setData(element);
            // One cell per tag, in column order; a missing child shows as an empty cell.
            String[] text = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                text[i] = getChildText(element, tags[i]);
            }
            item.setText(text);
        }
    }

    /**
     * Looks the child up without a namespace and returns an empty string when it is absent, so
     * missing fields display and sort as blanks.
     */
    private String getChildText(Element element, String childName) {
        Element child = element.getChild(childName);
        return child != null ? child.getText() : "";
    }

}

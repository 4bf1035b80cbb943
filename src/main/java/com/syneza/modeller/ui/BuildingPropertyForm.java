/*
 * Builds an SWT property form for the selected building items and writes edits back to them.
 * setBuildingItems or setBuildingItem routes a selection by item type to one of the set* builders.
 * Each builder clears the form and adds label, field and units rows to a three-column grid. It
 * fills each field with the value the items share, or the MULTIPLE marker, and attaches handlers
 * that apply a typed value to every selected item. After each applied edit the registered
 * model-changed listeners run, and setBuilding must come before any items are shown because the
 * rows read the building's length units.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Group;
import com.syneza.modeller.model.building.HasLocation;
import com.syneza.modeller.model.building.HasRotation;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class BuildingPropertyForm {
    /**
     * Each runs with no arguments after an edit has been applied to the items, in the order they
     * were added.
     */
    private List<Runnable> modelChangedListeners = new ArrayList<>();

    /**
     * Shown when the selected items disagree on a value; the change handlers ignore a field that
     * still shows it, so leaving such a field untouched changes no item.
     */
    private static final String MULTIPLE = "[MULTIPLE]";

    private final ScrolledComposite scrolledComposite;
    private final Composite composite;
    /**
     * Supplies the length units shown beside coordinate, height and width rows; it is null until
     * setBuilding is called, and every builder dereferences it.
     */
    private Building building;
    /**
     * The selection the form currently shows; setBuildingItem compares against it to skip a
     * rebuild, and clear empties it.
     */
    private List<BuildingItem> buildingItems = new ArrayList<>();

    public BuildingPropertyForm(Composite parent) {
        scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
        composite = new Composite(scrolledComposite, SWT.NONE);
        // Expanding both ways lets the rows fill the viewport, while the minimum size set in
        // updateScrolledCompositeSize makes the vertical bar appear once the rows are taller than
        // the viewport.
        scrolledComposite.setContent(composite);
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);
    }

    /**
     * Lays out and packs the rows, then sets the scroll minimum to their preferred size; builders
     * call it after adding rows, and clear calls it after disposing them.
     */
    private void updateScrolledCompositeSize() {
        composite.layout();
        composite.pack();
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    public void setBuildingItems(List<BuildingItem> buildingItems) {
        // The checks run in this order and the first type that every item has wins, so the order
        // decides which builder handles items that pass more than one check.
        if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Opening)) {
            setOpenings(ListFunctions.map(buildingItems, buildingItem -> (Opening) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Block)) {
            setBlocks(ListFunctions.map(buildingItems, buildingItem -> (Block) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Mesh)) {
            setMeshes(ListFunctions.map(buildingItems, buildingItem -> (Mesh) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Prism)) {
            setPrisms(ListFunctions.map(buildingItems, buildingItem -> (Prism) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Polygon)) {
            setPolygons(ListFunctions.map(buildingItems, buildingItem -> (Polygon) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Line)) {
            setLines(ListFunctions.map(buildingItems, buildingItem -> (Line) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof CompoundSolid)) {
            setSolids(ListFunctions.map(buildingItems, buildingItem -> (CompoundSolid) buildingItem));
        } else if (ListFunctions.all(buildingItems, buildingItem -> buildingItem instanceof Group)) {
            setGroups(ListFunctions.map(buildingItems, buildingItem -> (Group) buildingItem));
        } else {
            // For a mixed selection only the first item is shown and edited. If that item was
            // already the sole selection, setBuildingItem returns early and the form is left as it
            // was. Either way the assignment below then stores the whole list.
            setBuildingItem(buildingItems.get(0));
        }

        // Assigned after the builder because every builder starts with clear, which empties this
        // field; the copy keeps later changes to the caller's list out of the form's state.
        this.buildingItems = new ArrayList<>(buildingItems);
    }

    public void setBuildingItem(BuildingItem buildingItem) {
        // Skips rebuilding when the same single item is shown again, which keeps the existing
        // widgets and their focus; clear resets the field, so the next call after it always
        // rebuilds.
        if (List.of(buildingItem).equals(buildingItems)) {
            return;
        }

        if (buildingItem instanceof Block block) {
            setBlocks(List.of(block));
        } else if (buildingItem instanceof Mesh mesh) {
            setMeshes(List.of(mesh));
        } else if (buildingItem instanceof Prism prism) {
            setPrisms(List.of(prism));
        } else if (buildingItem instanceof Polygon polygon) {
            setPolygons(List.of(polygon));
        } else if (buildingItem instanceof Line line) {
            setLines(List.of(line));
        } else if (buildingItem instanceof CompoundSolid solid) {
            setSolids(List.of(solid));
        } else if (buildingItem instanceof Group group) {
            setGroups(List.of(group));
        } else if (buildingItem instanceof Opening opening) {
            setOpenings(List.of(opening));
        }

        // Set after the builder for the same reason as in setBuildingItems: the builder's clear
        // would otherwise wipe it.
        buildingItems = List.of(buildingItem);
    }

    /**
     * Adds X, Y and Z rows. Each handler rebuilds every item's location, changing only the edited
     * axis. With items at (1,2,3) and (4,5,6), typing 7 in X gives (7,2,3) and (7,5,6).
     */
    private void addLocationItemRows(List<? extends HasLocation> hasLocations) {
        Text xText = addTextRow("X", building.getLengthUnits());
        Text yText = addTextRow("Y", building.getLengthUnits());
        Text zText = addTextRow("Z", building.getLengthUnits());

        setText(xText, hasLocations, loc -> toString(loc.getLocation().getX()));
        setText(yText, hasLocations, loc -> toString(loc.getLocation().getY()));
        setText(zText, hasLocations, loc -> toString(loc.getLocation().getZ()));

        updateOnChange(xText, text -> hasLocations.forEach(location ->
                location.setLocation(new Vector3d(asDouble(text), location.getLocation().getY(), location.getLocation().getZ()))));
        updateOnChange(yText, text -> hasLocations.forEach(location ->
                location.setLocation(new Vector3d(location.getLocation().getX(), asDouble(text), location.getLocation().getZ()))));
        updateOnChange(zText, text -> hasLocations.forEach(location ->
                location.setLocation(new Vector3d(location.getLocation().getX(), location.getLocation().getY(), asDouble(text)))));
    }

    /**
     * Rotation rows show degrees rather than length units, and each axis is written on its own, so
     * the other two angles of each item stay as they were.
     */
    private void addRotationItemRows(List<? extends HasRotation> hasRotations) {
        Text rotationXText = addTextRow("Rot X", "°");
        Text rotationYText = addTextRow("Rot Y", "°");
        Text rotationZText = addTextRow("Rot Z", "°");

        setText(rotationXText, hasRotations, rotation -> toString(rotation.getRotationX()));
        setText(rotationYText, hasRotations, rotation -> toString(rotation.getRotationY()));
        setText(rotationZText, hasRotations, rotation -> toString(rotation.getRotationZ()));

        updateOnChange(rotationXText, text -> hasRotations.forEach(rotation -> rotation.setRotationX(asDouble(text))));
        updateOnChange(rotationYText, text -> hasRotations.forEach(rotation -> rotation.setRotationY(asDouble(text))));
        updateOnChange(rotationZText, text -> hasRotations.forEach(rotation -> rotation.setRotationZ(asDouble(text))));
    }

    /**
     * Rows appear in creation order: Name, X, Y, Z, Rot X, Rot Y, Rot Z, Height; this order is
     * also the tab order that selectNextControl follows.
     */
    private void setBlocks(List<Block> blocks) {
        clear();
        // Three columns match the label, field and units widgets each row helper adds; a helper
        // that added a different count would shift every later row.
        composite.setLayout(new GridLayout(3, false));
        Text nameText = addTextRow("Name", "");
        addLocationItemRows(blocks);
        addRotationItemRows(blocks);
        Text heightText = addTextRow("Height", building.getLengthUnits());

        setText(nameText, blocks, Block::getName);
        setText(heightText, blocks, block -> toString(block.getHeight()));

        // The name is stored exactly as typed, with no parsing; the handlers capture this list, so
        // an edit goes to every block in it.
        updateOnChange(nameText, text -> blocks.forEach(block -> block.setName(text)));
        updateOnChange(heightText, text -> blocks.forEach(block -> block.setHeight(asDouble(text))));

        updateScrolledCompositeSize();
    }

    /**
     * Builds the same rows as for blocks, without Height.
     */
    private void setSolids(List<CompoundSolid> solids) {
        clear();
        composite.setLayout(new GridLayout(3, false));

        Text nameText = addTextRow("Name", "");
        addLocationItemRows(solids);
        addRotationItemRows(solids);

        setText(nameText, solids, CompoundSolid::getName);

        updateOnChange(nameText, text -> solids.forEach(solid -> solid.setName(text)));

        updateScrolledCompositeSize();
    }

    private void setGroups(List<Group> groups) {
        clear();
        composite.setLayout(new GridLayout(3, false));

        Text nameText = addTextRow("Name", "");
        addLocationItemRows(groups);
        addRotationItemRows(groups);

        setText(nameText, groups, Group::getName);

        updateOnChange(nameText, text -> groups.forEach(group -> group.setName(text)));

        updateScrolledCompositeSize();
    }

    private void setMeshes(List<Mesh> meshes) {
        clear();
        composite.setLayout(new GridLayout(3, false));

        Text nameText = addTextRow("Name", "");
        addLocationItemRows(meshes);
        addRotationItemRows(meshes);

        setText(nameText, meshes, Mesh::getName);

        updateOnChange(nameText, text -> meshes.forEach(mesh -> mesh.setName(text)));

        updateScrolledCompositeSize();
    }

    /**
     * Builds the same rows as for blocks, with Height read and written through the prism's own
     * getter and setter.
     */
    private void setPrisms(List<Prism> prisms) {
        clear();
        composite.setLayout(new GridLayout(3, false));
        Text nameText = addTextRow("Name", "");
        addLocationItemRows(prisms);
        addRotationItemRows(prisms);
        Text heightText = addTextRow("Height", building.getLengthUnits());

        setText(nameText, prisms, Prism::getName);

        setText(heightText, prisms, prism -> toString(prism.getHeight()));

        updateOnChange(nameText, text -> prisms.forEach(prism -> prism.setName(text)));
        updateOnChange(heightText, text -> prisms.forEach(prism -> prism.setHeight(asDouble(text))));

        updateScrolledCompositeSize();
    }

    private void setPolygons(List<Polygon> polygons) {
        clear();
        composite.setLayout(new GridLayout(3, false));
        Text nameText = addTextRow("Name", "");
        addLocationItemRows(polygons);
        addRotationItemRows(polygons);

        // The gbXML rows appear only if at least one polygon has a gbXML type; they are disabled
        // and get no change handler, so they only display values.
        if (ListFunctions.any(polygons, polygon -> polygon.getGbxmlType() != null)) {
            Text gbxmlIdText = addTextRow("gbXML Id", "");
            Text gbxmlParentText = addTextRow("gbXML Parent", "");
            Text gbxmlTypeText = addTextRow("gbXML Type", "");
            Text gbxmlConstructionText = addTextRow("gbXML Construction", "");
            Text gbxmlWindowTypeText = addTextRow("gbXML WindowType", "");
            org.eclipse.swt.widgets.List gbxmlSpacesList = addListRow("gbXML Spaces", "");

            // Null gbXML values are shown as empty strings, which also keeps setText from calling
            // equals on a null result.
            setText(gbxmlIdText, polygons, polygon -> polygon.getGbxmlId() != null ? polygon.getGbxmlId() : "");
            setText(gbxmlParentText, polygons, polygon -> polygon.getGbxmlParentSurface() != null ? polygon.getGbxmlParentSurface() : "");
            setText(gbxmlTypeText, polygons, polygon -> polygon.getGbxmlType() != null ? polygon.getGbxmlType() : "");
            setText(gbxmlConstructionText, polygons, polygon -> polygon.getGbxmlConstruction() != null ? polygon.getGbxmlConstruction() : "");
            setText(gbxmlWindowTypeText, polygons, polygon -> polygon.getGbxmlWindowType() != null ? polygon.getGbxmlWindowType() : "");
            // Spaces from every polygon are flattened, with a null list counting as empty, then
            // passed through ListFunctions.uniq. The list gets no MULTIPLE marker because it shows
            // them all together.
            gbxmlSpacesList.setItems(ListFunctions.uniq(ListFunctions.flatMap(polygons, polygon -> polygon.getGbxmlSpaces() != null ? polygon.getGbxmlSpaces() : List.of())).toArray(new String[0]));

            gbxmlIdText.setEnabled(false);
            gbxmlParentText.setEnabled(false);
            gbxmlTypeText.setEnabled(false);
            gbxmlConstructionText.setEnabled(false);
            gbxmlWindowTypeText.setEnabled(false);
            gbxmlSpacesList.setEnabled(false);
        }

        setText(nameText, polygons, Polygon::getName);

        updateOnChange(nameText, text -> polygons.forEach(polygon -> polygon.setName(text)));

        updateScrolledCompositeSize();
    }

    private void setLines(List<Line> lines) {
        clear();
        composite.setLayout(new GridLayout(3, false));
        Text nameText = addTextRow("Name", "");
        addLocationItemRows(lines);
        addRotationItemRows(lines);

        setText(nameText, lines, Line::getName);

        updateOnChange(nameText, text -> lines.forEach(line -> line.setName(text)));

        updateScrolledCompositeSize();
    }

    /**
     * Openings get no location or rotation rows, and Position has an empty units label; the Type
     * combo offers only WINDOW and DOOR.
     */
    private void setOpenings(List<Opening> openings) {
        clear();
        composite.setLayout(new GridLayout(3, false));
        Combo typeCombo = addComboRow("Type");
        Text positionText = addTextRow("Position", "");
        Text widthText = addTextRow("Width", building.getLengthUnits());
        Text startHeightText = addTextRow("Start Height", building.getLengthUnits());
        Text heightText = addTextRow("Height", building.getLengthUnits());

        // Items must be set before setText, because a read-only combo shows a text only if it
        // matches an item, and addMultipleComboItem reads item 0.
        typeCombo.setItems(new String[]{Opening.OpeningType.WINDOW.toString(), Opening.OpeningType.DOOR.toString()});

        setText(typeCombo, openings, opening -> opening.getType().toString());
        setText(positionText, openings, opening -> toString(opening.getPosition()));
        setText(widthText, openings, opening -> toString(opening.getWidth()));
        setText(startHeightText, openings, opening -> toString(opening.getStartHeight()));
        setText(heightText, openings, opening -> toString(opening.getHeight()));

        // Opening.OpeningType.valueOf turns the combo text back into a constant, so the item
        // strings set above must be ones valueOf accepts.
        updateOnChange(typeCombo, text -> openings.forEach(opening -> opening.setType(Opening.OpeningType.valueOf(text))));
        updateOnChange(positionText, text -> openings.forEach(opening -> opening.setPosition(asDouble(text))));
        updateOnChange(widthText, text -> openings.forEach(opening -> opening.setWidth(asDouble(text))));
        updateOnChange(startHeightText, text -> openings.forEach(opening -> opening.setStartHeight(asDouble(text))));
        updateOnChange(heightText, text -> openings.forEach(opening -> opening.setHeight(asDouble(text))));

        updateScrolledCompositeSize();
    }

    /**
     * Shows the value all items share, else MULTIPLE; with an empty list the field stays blank.
     * toString must not return null, since the comparison calls equals on each result.
     */
    private static <T> void setText(Text text, List<T> items, Function<T, String> toString) {
        if (items.isEmpty()) return;
        // Each item, the first included, is compared with the first item's string; for example,
        // heights 3, 3 and 4 give "3", "3" and "4", so the field shows MULTIPLE.
        String value = toString.apply(items.getFirst());

        if (ListFunctions.all(items, item -> toString.apply(item).equals(value))) {
            text.setText(value);
        } else {
            text.setText(MULTIPLE);
        }
    }

    /**
     * Works like the Text version, except that a read-only SWT combo only shows text that is one
     * of its items, so MULTIPLE is added as an item first.
     */
    private static <T> void setText(Combo combo, List<T> items, Function<T, String> toString) {
        if (items.isEmpty()) return;
        String value = toString.apply(items.getFirst());

        if (ListFunctions.all(items, item -> toString.apply(item).equals(value))) {
            combo.setText(value);
        } else {
            addMultipleComboItem(combo);
            combo.setText(MULTIPLE);
        }
    }

    /**
     * Puts MULTIPLE at index 0, ahead of the existing items, and the check on item 0 keeps
     * repeated calls from adding it twice. The combo needs at least one item, since getItem(0) is
     * read first.
     */
    private static void addMultipleComboItem(Combo combo) {
        if (combo.getItem(0).equals(MULTIPLE)) return;

        String[] comboItems = combo.getItems();
        String[] newComboItems = new String[comboItems.length + 1];
        System.arraycopy(comboItems, 0, newComboItems, 1, comboItems.length);
        newComboItems[0] = MULTIPLE;
        combo.setItems(newComboItems);
        combo.setItem(0, MULTIPLE);
    }

    /**
     * Text that Double.parseDouble rejects, such as an empty string or "abc", becomes 0.0, so
     * clearing a numeric field sets the value to zero instead of failing.
     */
    private static double asDouble(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Keeps at most three decimals and drops trailing zeros, e.g. 2.0 gives "2" and 1.23456 gives
     * "1.235". The decimal point is a point in every locale, so asDouble reads the text back.
     */
    private static String toString(double value) {
        return new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
    }

    /**
     * Commits both on focus loss and on picking an item. Picking an item and then leaving the
     * combo applies the same value twice and runs the listeners twice.
     */
    private void updateOnChange(Combo control, Consumer<String> callback) {
        control.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (!control.getText().equals(MULTIPLE)) {
                    callback.accept(control.getText());
                    modelChangedListeners.forEach(Runnable::run);
                }
            }
        });

        control.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (!control.getText().equals(MULTIPLE)) {
                    callback.accept(control.getText());
                    modelChangedListeners.forEach(Runnable::run);
                }
            }
        });
    }

    /**
     * Commits when focus leaves the field or on widgetDefaultSelected, which a single-line SWT
     * Text sends on Enter. The shown text is written back even if unedited, so a value displayed
     * rounded, such as 1.23456 shown as "1.235", becomes 1.235 once the field loses focus.
     */
    private void updateOnChange(Text control, Consumer<String> callback) {
        control.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (!control.getText().equals(MULTIPLE)) {
                    callback.accept(control.getText());
                    modelChangedListeners.forEach(Runnable::run);
                }
            }
        });

        control.addSelectionListener(new SelectionAdapter() {
            public void widgetDefaultSelected(SelectionEvent e) {
                if (!control.getText().equals(MULTIPLE)) {
                    callback.accept(control.getText());
                    modelChangedListeners.forEach(Runnable::run);
                }
            }
        });
    }

    /**
     * Replaces tab traversal with a cycle over the form's Text and Combo children in creation
     * order, wrapping at both ends; labels and the gbXML list are skipped.
     */
    private void selectNextControl(TraverseEvent event) {
        if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
            // Prevent default focus change
            event.doit = false;

            // Find the currently focused control among the text and combo controls
            List<Control> controls = Arrays.asList(composite.getChildren());
            controls = ListFunctions.select(controls, control -> control instanceof Text || control instanceof Combo);

            // If no listed control has focus, the index is -1 and nothing moves, while the default
            // focus change stays cancelled.
            Control focusControl = ListFunctions.find(controls, Control::isFocusControl);
            int index = controls.indexOf(focusControl);

            if (index >= 0) {
                // Adding the size keeps the left side non-negative, since Java's % can return a
                // negative result. With 3 controls, next from index 2 gives (2+3+1)%3=0, and
                // previous from index 0 gives (0+3-1)%3=2.
                Control nextControl = controls.get((index + controls.size() + (event.detail == SWT.TRAVERSE_TAB_NEXT ? 1 : -1)) % controls.size());
                nextControl.setFocus();

                // If it's a text box, select all the text
                if (nextControl instanceof Text textControl) {
                    textControl.selectAll();
                }
            }
        }
    }

    /**
     * Adds a label, a field and a units label as one three-cell grid row, and only the field grabs
     * extra width. The traverse listener puts the field into the custom tab cycle.
     */
    private Text addTextRow(String labelText, String unitsText) {
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText + ": ");
        Text text = new Text(composite, SWT.BORDER);
        text.addTraverseListener(this::selectNextControl);
        Label units = new Label(composite, SWT.NONE);
        units.setText(unitsText);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        text.setLayoutData(gridData);
        return text;
    }

    private Combo addComboRow(String labelText) {
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText + ": ");
        // Read-only, so the user can only choose listed items and cannot type free text.
        Combo combo = new Combo(composite, SWT.READ_ONLY);
        combo.addTraverseListener(this::selectNextControl);
        combo.select(0);
        // This empty label fills the third cell, so the grid row still has three widgets.
        new Label(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        combo.setLayoutData(gridData);
        return combo;
    }

    /**
     * Builds the same three-cell row as a text row, but adds no traverse listener, so the list
     * stays out of the tab cycle.
     */
    private org.eclipse.swt.widgets.List addListRow(String labelText, String unitsText) {
        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText + ": ");
        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER);
        Label units = new Label(composite, SWT.NONE);
        units.setText(unitsText);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        list.setLayoutData(gridData);
        return list;
    }

    /**
     * Disposes every row widget and resets the selection, so a later setBuildingItem with the
     * previous item rebuilds instead of returning early. The layout is left in place, and each
     * builder sets a fresh one.
     */
    public void clear() {
        Arrays.stream(this.composite.getChildren()).forEach(Widget::dispose);
        this.updateScrolledCompositeSize();
        buildingItems = new ArrayList<>();
    }

    /**
     * The listener runs after every committed edit, whatever the item type.
     */
    public void addModelChangedListener(Runnable listener) {
        this.modelChangedListeners.add(listener);
    }

    /**
     * Only stores the reference; rows already shown keep the units text they were built with, so
     * call this before showing items.
     */
    public void setBuilding(Building building) {
        this.building = building;
    }
}

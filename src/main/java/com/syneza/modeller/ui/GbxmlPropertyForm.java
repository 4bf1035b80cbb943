/*
 * Shows and edits gbXML attributes for the surfaces and openings picked by id. selectIds finds the
 * matching elements under each Campus and passes them to selectElements. selectElements rebuilds a
 * grid of combos and a spaces list from those elements. Every edit writes straight into the JDOM
 * elements and then runs each registered model-changed listener. setGbxml must be called before
 * selectIds does anything; setConstructionsGbxml supplies the library that fills the construction
 * and window-type choices.
 */
package com.syneza.modeller.ui;

import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class GbxmlPropertyForm {

    /**
     * All element lookups pass this namespace, so children outside the gbXML schema namespace are
     * never matched.
     */
    private static Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");
    /**
     * The fixed choices for the surface-type combo; an edit is written back only when the chosen
     * text is one of these.
     */
    private static List<String> SURFACE_TYPES = List.of(
            "Air", "Ceiling", "EmbeddedColumn", "ExteriorWall", "ExposedFloor", "FreestandingColumn",
                    "InteriorFloor", "InteriorWall", "RaisedFloor", "Roof", "Shade", "SlabOnGrade",
                    "UndergroundCeiling", "UndergroundSlab", "UndergroundWall"
    );

    private static List<String> OPENING_TYPES = List.of(
            "Air", "FixedSkylight", "FixedWindow", "NonSlidingDoor", "OperableSkylight", "OperableWindow", "SlidingDoor"
    );

    /**
     * Run after every change made through this form, so the owner can react to the edited
     * document.
     */
    private List<Runnable> modelChangedListeners = new ArrayList<>();
    private final ScrolledComposite scrolledComposite;
    private final Composite composite;

    private Document gbxml;
    /**
     * The element whose Construction and WindowType children fill the two reference combos; when
     * null, those combos offer only blank and, where needed, the multiple marker.
     */
    private Element constructionsGbxml;

    /**
     * The content composite is emptied and refilled on each selection; expanding vertically lets
     * it fill the viewport until it needs scrolling.
     */
    public GbxmlPropertyForm(Composite parent) {


        this.scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
        this.composite = new Composite(scrolledComposite, SWT.NONE);

        scrolledComposite.setContent(this.composite);
        scrolledComposite.setExpandVertical(true);
    }

    /**
     * Packing first gives the content its natural size; the minimum size then makes the vertical
     * scroll bar appear once the rows are taller than the viewport.
     */
    private void updateScrolledCompositeSize() {
        composite.layout();
        composite.pack();
        scrolledComposite.setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Ids are matched against every Surface under every Campus and every Opening inside those
     * surfaces. Ids that match nothing are ignored, so an empty result still rebuilds the form
     * with disabled type combos.
     */
    public void selectIds(Set<String> ids) {

        if (this.gbxml == null) {
            return;
        }

        List<Element> selectedElements = new ArrayList<>();

        for (Element campus : this.gbxml.getRootElement().getChildren("Campus", GBXMLNAMESPACE)) {

            for (Element surface : campus.getChildren("Surface", GBXMLNAMESPACE)) {

                if (ids.contains(surface.getAttributeValue("id"))) {
                    selectedElements.add(surface);
                }

                for (Element opening : surface.getChildren("Opening", GBXMLNAMESPACE)) {
                    if (ids.contains(opening.getAttributeValue("id"))) {
                        selectedElements.add(opening);
                    }
                }
            }
        }

        selectElements(selectedElements);
    }

    /**
     * The combos are read-only, and SWT only shows text on such a combo when it matches an item.
     * So the blank and "[MULTIPLE]" items are added before the real values whenever the later
     * setText needs them. The three-column grid gives each row a label, a control and an empty
     * filler label.
     */
    private void selectElements(List<Element> elements) {


        clear();
        composite.setLayout(new GridLayout(3, false));

        // Sets collapse repeats, so a size of 1 means every selected element agrees; for example,
        // two ExteriorWall surfaces give {ExteriorWall}.
        HashSet<String> surfaceTypes = new HashSet<>(ListFunctions.compact(ListFunctions.map(elements, element -> element.getAttributeValue("surfaceType"))));
        HashSet<String> openingTypes = new HashSet<>(ListFunctions.compact(ListFunctions.map(elements, element -> element.getAttributeValue("openingType"))));
        // The reference sets are built straight from the mapped values, so an element with no
        // reference adds null as a member; the null checks further down rely on this.
        HashSet<String> constructions = new HashSet<>(ListFunctions.map(elements, element -> element.getAttributeValue("constructionIdRef")));
        HashSet<String> windowTypes = new HashSet<>(ListFunctions.map(elements, element -> element.getAttributeValue("windowTypeIdRef")));

        Combo surfaceTypeCombo = addComboRow("Surface Type");
        Combo openingTypeCombo = addComboRow("Opening Type");
        DataCombo<Element> constructionCombo = addDataComboRow("Construction");
        DataCombo<Element> windowTypeCombo = addDataComboRow("Window Type");

        // The spaces row is built after the four combo rows, which keeps it below them in the
        // grid.
        addSpaceEditControls(elements);

        if (surfaceTypes.size() > 1) {
            surfaceTypeCombo.add("[MULTIPLE]");
        } else if (surfaceTypes.size() == 0) {
            surfaceTypeCombo.add("");
        }

        if (openingTypes.size() > 1) {
            openingTypeCombo.add("[MULTIPLE]");
        } else if (openingTypes.size() == 0) {
            openingTypeCombo.add("");
        }

        // The reference combos always get a blank item, because blank is how a reference is
        // removed.
        constructionCombo.add("");

        if (constructions.size() > 1) {
            constructionCombo.add("[MULTIPLE]");
        }

        windowTypeCombo.add("");

        if (windowTypes.size() > 1) {
            windowTypeCombo.add("[MULTIPLE]");
        }

        SURFACE_TYPES.forEach(type -> surfaceTypeCombo.add(type));
        OPENING_TYPES.forEach(type -> openingTypeCombo.add(type));

        // Each entry carries its element as data, so the change handlers read the id from the
        // selected element rather than from the displayed name.
        if (constructionsGbxml != null) {
            List<Element> allConstructions = constructionsGbxml.getChildren("Construction", GBXMLNAMESPACE);
            Collections.sort(allConstructions, Comparator.comparing(GbxmlPropertyForm::getName));

            for (Element construction : allConstructions) {
                constructionCombo.add(getName(construction), construction);
            }

            List<Element> allWindowTypes = constructionsGbxml.getChildren("WindowType", GBXMLNAMESPACE);
            Collections.sort(allWindowTypes, Comparator.comparing(GbxmlPropertyForm::getName));

            for (Element windowType : allWindowTypes) {
                windowTypeCombo.add(getName(windowType), windowType);
            }
        }

        // No surface type among the selection means only openings were chosen, so the combo is
        // left blank and disabled.
        if (surfaceTypes.size() > 1) {
            surfaceTypeCombo.setText("[MULTIPLE]");
        } else if (surfaceTypes.size() == 1) {
            surfaceTypeCombo.setText(surfaceTypes.iterator().next());
        } else {
            surfaceTypeCombo.setText("");
            surfaceTypeCombo.setEnabled(false);
        }

        if (openingTypes.size() > 1) {
            openingTypeCombo.setText("[MULTIPLE]");
        } else if (openingTypes.size() == 1) {
            openingTypeCombo.setText(openingTypes.iterator().next());
        } else {
            openingTypeCombo.setText("");
            openingTypeCombo.setEnabled(false);
        }

        if (constructions.size() > 1) {
            constructionCombo.setText("[MULTIPLE]");
        } else if (constructions.size() == 1) {
            String id = constructions.iterator().next();

            // A single null entry means no selected element has a reference, so the blank item is
            // shown. So is a reference that the library does not hold.
            if (id == null) {
                constructionCombo.setText("");
            } else {
                Element construction = getConstruction(id);
                constructionCombo.setText(construction != null ? getName(construction) : "");
            }

        } else {
            constructionCombo.setText("");
        }

        if (windowTypes.size() > 1) {
            windowTypeCombo.setText("[MULTIPLE]");
        } else if (windowTypes.size() == 1) {
            String id = windowTypes.iterator().next();

            if (id == null) {
                windowTypeCombo.setText("");
            } else {
                Element windowType = getWindowType(id);
                windowTypeCombo.setText(windowType != null ? getName(windowType) : "");
            }
        } else {
            windowTypeCombo.setText("");
        }


        // Only elements that already carry surfaceType are rewritten, and only with a listed type;
        // choosing "[MULTIPLE]" therefore leaves each element's own value as it was.
        updateOnChange(surfaceTypeCombo,  surfaceType -> {

            elements.forEach(element -> {
                if (element.getAttribute("surfaceType") != null && SURFACE_TYPES.contains(surfaceType)) {
                    element.setAttribute("surfaceType", surfaceType);
                }
            });
        });

        updateOnChange(openingTypeCombo,  openingType -> {

            elements.forEach(element -> {
                if (element.getAttribute("openingType") != null && OPENING_TYPES.contains(openingType)) {
                    element.setAttribute("openingType", openingType);
                }
            });
        });

        // A blank choice strips the reference from every selected element, while "[MULTIPLE]"
        // writes nothing; any other choice copies the selected construction's id onto all of them.
        updateOnChange(constructionCombo.getCombo(),  constructionName -> {

            elements.forEach(element -> {
                if (constructionName.isBlank()) {
                    element.removeAttribute("constructionIdRef");
                } else if (!constructionName.equals("[MULTIPLE]")) {
                    element.setAttribute("constructionIdRef", constructionCombo.getSelectedData().getAttributeValue("id"));
                }
            });
        });

        updateOnChange(windowTypeCombo.getCombo(),  windowTypeName -> {

            elements.forEach(element -> {
                if (windowTypeName.isBlank()) {
                    element.removeAttribute("windowTypeIdRef");
                } else if (!windowTypeName.equals("[MULTIPLE]")) {
                    element.setAttribute("windowTypeIdRef", windowTypeCombo.getSelectedData().getAttributeValue("id"));
                }
            });
        });

        // Called last, after all rows exist, so the scroll size reflects the finished grid.
        updateScrolledCompositeSize();
    }

    /**
     * The list shows the union of adjacent spaces for the selection, with a remove button and an
     * editable combo of all building spaces plus an add button below it. Each button edits the
     * elements and then notifies the listeners.
     */
    private void addSpaceEditControls(List<Element> elements) {

        org.eclipse.swt.widgets.List adjacentSpacesList = addListRow("Spaces");

        getSpacesForSurfaces(elements).forEach(space -> adjacentSpacesList.add(space));

        // Zero margin lines the buttons up with the rows above; the spanning layout data stretches
        // the panel across two of the grid's three columns.
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 0;
        Composite spaceControls = new Composite(composite, SWT.NONE);
        spaceControls.setLayout(gridLayout);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 2;
        spaceControls.setLayoutData(gridData);

        Button removeButton = new Button(spaceControls, SWT.NONE);
        GridData removeButtonGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        removeButtonGridData.horizontalSpan = 2;
        removeButton.setLayoutData(removeButtonGridData);
        removeButton.setText("Remove Space");

        // Created without READ_ONLY, so a space id can be typed as well as picked from the list.
        Combo allSpacesCombo = new Combo(spaceControls, SWT.NONE);
        GridData allSpacesComboGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        allSpacesCombo.setLayoutData(allSpacesComboGridData);


        getAllSpaces().forEach(allSpacesCombo::add);


        Button addButton = new Button(spaceControls, SWT.NONE);
        addButton.setText("Add Space");


        allSpacesCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                // Typed text alone also enables adding, for example " S9 " trimmed to "S9" even
                // when S9 is not listed.
                addButton.setEnabled(allSpacesCombo.getSelectionIndex() >= 0 || allSpacesCombo.getText().trim().length() > 0);
            }
        });
        allSpacesCombo.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent event) {
                addButton.setEnabled(allSpacesCombo.getSelectionIndex() >= 0 || allSpacesCombo.getText().trim().length() > 0);
            }
        });
        adjacentSpacesList.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent event) {
                removeButton.setEnabled(adjacentSpacesList.getSelectionCount() > 0);
            }
        });

        // Only Surface elements receive spaces in addSpace, so adding is disabled when the
        // selection holds no surface.
        allSpacesCombo.setEnabled(ListFunctions.any(elements, element -> element.getName().equals("Surface")));
        addButton.setEnabled(false);
        removeButton.setEnabled(false);

        addButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                int index = allSpacesCombo.getSelectionIndex();
                String text = allSpacesCombo.getText().trim();

                // A picked item wins over typed text; trimmed text is used only when nothing is
                // selected.
                if (index >= 0) {
                    String spaceId = allSpacesCombo.getItem(index);
                    addSpace(elements, spaceId);
                    modelChangedListeners.forEach(Runnable::run);
                } else if (text.length() > 0) {
                    addSpace(elements, text);
                    modelChangedListeners.forEach(Runnable::run);
                }
            }
        });

        // The list is not rebuilt after adding or removing, so it shows what was adjacent when the
        // selection was made.
        removeButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                List<String> spaceIds = Arrays.stream(adjacentSpacesList.getSelectionIndices())
                        .mapToObj(adjacentSpacesList::getItem)
                        .toList();
                removeSpaces(elements, spaceIds);
                modelChangedListeners.forEach(Runnable::run);
            }
        });
    }

    /**
     * Openings are skipped, and a surface already adjacent to the space is left alone, so adding
     * the same id twice creates no duplicate AdjacentSpaceId.
     */
    private static void addSpace(List<Element> elements, String spaceId) {
        for (Element element : elements) {
            if (element.getName().equals("Surface") && !getSpacesForSurface(element).contains(spaceId)) {
                Element adjacentSpaceIdRef = new Element("AdjacentSpaceId", GBXMLNAMESPACE);
                adjacentSpaceIdRef.setAttribute("spaceIdRef", spaceId);
                element.addContent(adjacentSpaceIdRef);
            }
        }
    }

    /**
     * The children are copied before the loop because the list JDOM returns is live, and removing
     * from it while iterating would disturb the iteration.
     */
    private static void removeSpaces(List<Element> elements, List<String> spaceIds) {
        for (Element element : elements) {
            for (Element adjacentSpaceIdRef : new ArrayList<>(element.getChildren("AdjacentSpaceId", GBXMLNAMESPACE))) {
                if (spaceIds.contains(adjacentSpaceIdRef.getAttributeValue("spaceIdRef"))) {
                    adjacentSpaceIdRef.getParent().removeContent(adjacentSpaceIdRef);
                }
            }
        }
    }

    /**
     * Reads only the first Campus and its first Building, so spaces in any further buildings are
     * not offered.
     */
    private List<String> getAllSpaces() {
        List<Element> spaces = this.gbxml.getRootElement()
                .getChild("Campus", GBXMLNAMESPACE)
                .getChild("Building", GBXMLNAMESPACE)
                .getChildren("Space", GBXMLNAMESPACE);

        return ListFunctions.map(spaces, space -> space.getAttributeValue("id"));
    }

    /**
     * A linear scan that returns the first Construction whose id matches; a null id or a missing
     * library gives null.
     */
    private Element getConstruction(String id) {

        if (id != null && this.constructionsGbxml != null) {
            for (Element child : this.constructionsGbxml.getChildren("Construction", GBXMLNAMESPACE)) {
                if (child.getAttributeValue("id").equals(id)) {
                    return child;
                }
            }
        }

        return null;
    }

    private static List<String> getSpacesForSurface(Element surface) {
        return ListFunctions.map(
                surface.getChildren("AdjacentSpaceId", GBXMLNAMESPACE),
                adjacentSpaceId -> adjacentSpaceId.getAttributeValue("spaceIdRef")
        );
    }

    /**
     * A LinkedHashSet drops repeats but keeps first-seen order; surfaces adjacent to S1,S2 and
     * S2,S3 give S1, S2, S3.
     */
    private static List<String> getSpacesForSurfaces(List<Element> surfaces) {
        Set<String> spaces = new LinkedHashSet<>();
        surfaces.forEach(surface -> spaces.addAll(getSpacesForSurface(surface)));
        return new ArrayList<>(spaces);
    }

    /**
     * Same scan as getConstruction, over WindowType children.
     */
    private Element getWindowType(String id) {

        if (id != null && this.constructionsGbxml != null) {
            for (Element child : this.constructionsGbxml.getChildren("WindowType", GBXMLNAMESPACE)) {
                if (child.getAttributeValue("id").equals(id)) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Falls back to the id when there is no Name child, so an unnamed entry still gets a label to
     * sort and show.
     */
    private static String getName(Element element) { // works for Construction and WindowType
        String name = element.getChildText("Name", GBXMLNAMESPACE);

        return name == null
                ? element.getAttributeValue("id")
                : name;
    }

    /**
     * The callback runs both when an item is picked and when the combo loses focus, so one edit
     * can notify the listeners twice. Callbacks must tolerate being repeated.
     */
    private void updateOnChange(Combo control, Consumer<String> callback) {

        control.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                callback.accept(control.getText());
                modelChangedListeners.forEach(Runnable::run);
            }
        });

        control.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                callback.accept(control.getText());
                modelChangedListeners.forEach(Runnable::run);
            }
        });
    }

    /**
     * Each row places a label, the combo and an empty label, which fills the third column so the
     * next row starts on a new line.
     */
    private Combo addComboRow(String labelText) {

        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText + ": ");

        Combo combo = new Combo(composite, SWT.READ_ONLY);
        new Label(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        combo.setLayoutData(gridData);
        return combo;
    }

    private org.eclipse.swt.widgets.List addListRow(String labelText) {

        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText + ": ");
        // Top alignment keeps the label beside the first entry when the list is taller than one
        // line.
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

        org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(composite, SWT.BORDER);
        new Label(composite, SWT.NONE);
        list.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return list;
    }

    private <T> DataCombo<T> addDataComboRow(String labelText) {

        Label label = new Label(composite, SWT.NONE);
        label.setText(labelText + ": ");

        DataCombo<T> combo = new DataCombo<>(composite, SWT.READ_ONLY);
        new Label(composite, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        combo.setLayoutData(gridData);
        return combo;
    }

    /**
     * Disposes every child, the space controls included, so any later rebuild starts from an empty
     * composite.
     */
    public void clear() {
        Arrays.stream(composite.getChildren()).forEach(Widget::dispose);
        composite.layout();
    }

    public void addModelChangedListener(Runnable listener) {
        this.modelChangedListeners.add(listener);
    }

    public void setGbxml(Document gbxml) {
        this.gbxml = gbxml;
    }

    public void setConstructionsGbxml(Element constructionsGbxml) {
        this.constructionsGbxml = constructionsGbxml;
    }
}

/*
 * Shows the spaces, surfaces and openings of a gbXML model in three tabbed trees and edits the
 * model from their context menus. Callers pass in two maps through setSpaces and setOpenings: one
 * from each surface element to the ids of its adjacent spaces, and one from each opening element
 * to its surface. Each of these setters rebuilds all three trees from both maps. Selecting items
 * in any tab sends the ids they carry to every registered selection callback, while selectSurfaces
 * drives the trees from outside. Menu edits change the Document given to setGbxml, which must be
 * set first, and then run the model-changed listeners; the trees are rebuilt only when new maps
 * arrive.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.ui.VirtualTree.VirtualTreeItem;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.gwt.shared.util.NaturalOrderComparator;
import com.gsl.util.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class GbxmlTree {
  /**
   * Used for the direct child lookups with getChild and getChildren, which match only elements in
   * this namespace.
   */
  private static final Namespace GBXMLNAMESPACE = Namespace.getNamespace("http://www.gbxml.org/schema");

  private final TabFolder tabFolder;
  private final VirtualTree spacesTree;
  private final VirtualTree surfacesTree;
  private final VirtualTree openingsTree;
  /**
   * Keys are surface elements and values are the ids of the spaces they adjoin; it starts empty,
   * so a refresh before setSpaces builds empty space and surface trees.
   */
  private Map<Element, java.util.Set<String>> spacesBySurface = Collections.emptyMap();
  /**
   * Keys are opening elements and values are the surface element each belongs to; openings are
   * tied to surfaces by the surface's id attribute, not by element identity.
   */
  private Map<Element, Element> surfacesByOpening = Collections.emptyMap();
  /**
   * Each callback receives its own HashSet copy of the selected ids, so one callback changing its
   * set does not affect another.
   */
  private final List<Consumer<java.util.Set<String>>> surfacesSelectedCallbacks = new ArrayList<>();
  private final List<Runnable> modelChangedListeners = new ArrayList<>();
  /**
   * Edited in place by the delete and rename actions; null until setGbxml is called.
   */
  private Document gbxml;

  public GbxmlTree(Composite parent) {
    tabFolder = new TabFolder(parent, SWT.NONE);
    tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    spacesTree = createTree(tabFolder, "Spaces", new String[] {"Id", "Type"}, new int[] {100, 90});
    surfacesTree = createTree(tabFolder, "Surfaces", new String[] {"Id", "Type"}, new int[] {100, 90});
    openingsTree = createTree(tabFolder, "Openings", new String[] {"Id", "Type"}, new int[] {100, 90});

    spacesTree.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // A space item's ids are its own id plus the ids of its surfaces, so selecting space "A"
        // with surfaces "W1" and "W2" publishes {A, W1, W2}.
        List<String> selectedIds = ListFunctions.flatMap(Arrays.asList(spacesTree.getSelection()), item -> ((TreeItemData) VirtualTree.getData(item)).ids());

        surfacesSelectedCallbacks.forEach(callback -> callback.accept(new HashSet<>(selectedIds)));
      }
    });
    surfacesTree.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        // Surface items carry only their own id, and their opening children carry only the opening
        // id.
        List<String> selectedIds = ListFunctions.flatMap(Arrays.asList(surfacesTree.getSelection()), item -> ((TreeItemData) VirtualTree.getData(item)).ids());

        surfacesSelectedCallbacks.forEach(callback -> callback.accept(new HashSet<>(selectedIds)));
      }
    });
    openingsTree.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent selectionEvent) {
        List<String> selectedIds = ListFunctions.flatMap(Arrays.asList(openingsTree.getSelection()), item -> ((TreeItemData) VirtualTree.getData(item)).ids());

        surfacesSelectedCallbacks.forEach(callback -> callback.accept(new HashSet<>(selectedIds)));
      }
    });

    addContextMenuHandlers();
  }

  private void addContextMenuHandlers() {
    for (VirtualTree tree : List.of(spacesTree, surfacesTree, openingsTree)) {
      tree.addMenuDetectListener(new MenuDetectListener() {
        @Override
        public void menuDetected(MenuDetectEvent event) {
          // The menu of an earlier right-click is released, so an empty selection shows none.
          if (tree.getTree().getMenu() != null) tree.getTree().getMenu().dispose();
          tree.setMenu(null);
          // A selection can mix kinds of item; a null id list in TreeItemData means the item is
          // not of that kind and is read as empty.
          List<String> spaceIds = ListFunctions.flatMap(Arrays.asList(tree.getSelection()), item -> getNonNull(((TreeItemData) VirtualTree.getData(item)).spaceIds()));
          List<String> surfaceIds = ListFunctions.flatMap(Arrays.asList(tree.getSelection()), item -> getNonNull(((TreeItemData) VirtualTree.getData(item)).surfaceIds()));
          List<String> openingIds = ListFunctions.flatMap(Arrays.asList(tree.getSelection()), item -> getNonNull(((TreeItemData) VirtualTree.getData(item)).openingIds()));

          // A space item also lists its surfaces, so this branch must be tested first; otherwise
          // selecting a space would offer to delete its surfaces.
          if (!spaceIds.isEmpty()) {
            Menu menu = new Menu(tree.getTree());
            MenuItem deleteItem = new MenuItem(menu, SWT.NONE);
            deleteItem.setText("Delete");
            deleteItem.addListener(SWT.Selection, e -> {
              deleteSpaces(new HashSet<>(spaceIds));
              modelChangedListeners.forEach(Runnable::run);
            });
            // Rename is offered only when exactly one row is selected and it yields exactly one
            // space id, that is, a single space row.
            if (tree.getSelectionCount() == 1 && spaceIds.size() == 1) {
              MenuItem renameItem = new MenuItem(menu, SWT.NONE);
              renameItem.setText("Rename...");
              // The model-changed listeners run only if the rename actually took effect.
              renameItem.addListener(SWT.Selection, e -> renameSpace(spaceIds.get(0), () -> modelChangedListeners.forEach(Runnable::run)));
            }
            tree.setMenu(menu);
          } else if (!surfaceIds.isEmpty() || !openingIds.isEmpty()) {
            Menu menu = new Menu(tree.getTree());
            MenuItem deleteItem = new MenuItem(menu, SWT.NONE);
            deleteItem.setText("Delete");
            deleteItem.addListener(SWT.Selection, e -> {
              // Deletes by id across the whole document; either set may be empty, which removes
              // nothing of that kind.
              deleteOpenings(new HashSet<>(openingIds));
              deleteSurfaces(new HashSet<>(surfaceIds));
              modelChangedListeners.forEach(Runnable::run);
            });
            tree.setMenu(menu);
          }
        }
      });
    }
  }

  /**
   * Turns the null lists of TreeItemData into empty ones, so flatMap works over a mix of item
   * kinds.
   */
  private static <T> List<T> getNonNull(List<T> list) {
    return list == null ? Collections.emptyList() : list;
  }


  private void renameSpace(String oldSpaceId, Runnable runIfChanged) {
    // Prefills the prompt with the current id and trims the answer before checking and applying
    // it.
    new MessagePopup(Display.getCurrent().getActiveShell()).promptForString("Rename Space", "New Name", oldSpaceId, newSpaceId -> {
      if (renameSpace(oldSpaceId, newSpaceId.trim())) {
        runIfChanged.run();
      }
    });
  }

  /**
   * Puts each tree in its own tab, with multi-select and a visible header; columnWidths needs at
   * least as many entries as columnNames, since the same loop index reads both.
   */
  private static VirtualTree createTree(TabFolder tabFolder, String label, String[] columnNames, int[] columnWidths) {
    TabItem tabItem = new TabItem(tabFolder, SWT.NONE);
    tabItem.setText(label);
    VirtualTree tree = new VirtualTree(tabFolder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, TreeItemIdStrategy.TEXT_STRATEGY);
    tree.setHeaderVisible(true);
    tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
    tabItem.setControl(tree.getTree());

    for (int i = 0; i < columnNames.length; i++) {
      TreeColumn column = new TreeColumn(tree.getTree(), SWT.NONE);
      column.setText(columnNames[i]);
      column.setWidth(columnWidths[i]);
    }
    return tree;
  }

  /**
   * The old id is itself in the list, so keeping the same name is reported as an existing space
   * and nothing changes. Returns whether the space was renamed.
   */
  private boolean renameSpace(String oldSpaceId, String newSpaceId) {
    // The existing ids come from the Space children of the first Campus element's first Building.
    List<String> spaceIds = getAllSpaces();
    if (spaceIds.contains(newSpaceId)) {
      new MessagePopup(Display.getCurrent().getActiveShell()).showErrorMessage("Space Exists", "The space " + newSpaceId + " already exists.");
      return false;
    }

    // Renames every Space with the old id and then every AdjacentSpaceId that points at it, so
    // surfaces keep their links; renaming "A" to "B" turns each spaceIdRef="A" into "B".
    XmlUtil.runXpathElements(gbxml, "//gbxml:Space").forEach(space -> {
      if (space.getAttributeValue("id").equals(oldSpaceId)) {
        space.setAttribute("id", newSpaceId);
      }
    });

    XmlUtil.runXpathElements(gbxml, "//gbxml:Surface").forEach(surface -> {
      for (Element spaceRef : new ArrayList<>(surface.getChildren("AdjacentSpaceId", GBXMLNAMESPACE))) {
        if (spaceRef.getAttributeValue("spaceIdRef").equals(oldSpaceId)) {
          spaceRef.setAttribute("spaceIdRef", newSpaceId);
        }
      }
    });
    return true;
  }

  private List<String> getAllSpaces() {
    // Returns the ids in document order.
    List<Element> spaces = gbxml.getRootElement().getChild("Campus", GBXMLNAMESPACE).getChild("Building", GBXMLNAMESPACE).getChildren("Space", GBXMLNAMESPACE);
    return ListFunctions.map(spaces, space -> space.getAttributeValue("id"));
  }

  private void deleteSpaces(java.util.Set<String> spaceIds) {
    XmlUtil.runXpathElements(gbxml, "//gbxml:Space").forEach(space -> {
      if (spaceIds.contains(space.getAttributeValue("id"))) {
        space.getParent().removeContent(space);
      }
    });

    // References to deleted spaces are also removed from every surface; the child list is copied
    // because removeContent changes the live list being walked.
    XmlUtil.runXpathElements(gbxml, "//gbxml:Surface").forEach(surface -> {
      for (Element spaceRef : new ArrayList<>(surface.getChildren("AdjacentSpaceId", GBXMLNAMESPACE))) {
        if (spaceIds.contains(spaceRef.getAttributeValue("spaceIdRef"))) {
          spaceRef.getParent().removeContent(spaceRef);
        }
      }
    });
  }

  private void deleteSurfaces(java.util.Set<String> surfaceIds) {
    XmlUtil.runXpathElements(gbxml, "//gbxml:Surface").forEach(surface -> {
      // Removing a surface element takes any openings nested inside it out of the document with
      // it.
      if (surfaceIds.contains(surface.getAttributeValue("id"))) {
        surface.getParent().removeContent(surface);
      }
    });
  }

  private void deleteOpenings(java.util.Set<String> openingIds) {
    XmlUtil.runXpathElements(gbxml, "//gbxml:Opening").forEach(opening -> {
      if (openingIds.contains(opening.getAttributeValue("id"))) {
        opening.getParent().removeContent(opening);
      }
    });
  }

  /**
   * In each tab, selects every item whose ids share at least one id with the given set; an empty
   * set clears all three selections. Passing {"W1"} selects each space containing W1 and the W1
   * surface row, but selects an opening row only if the opening's own id is in the set.
   */
  public void selectSurfaces(java.util.Set<String> surfaceIds) {
    java.util.Set<TreeItem> spacesTreeItems = new HashSet<>();
    java.util.Set<TreeItem> surfacesTreeItems = new HashSet<>();
    java.util.Set<TreeItem> openingsTreeItems = new HashSet<>();

    spacesTree.getAllTreeItems()
        .forEach(ti -> {
          if (anyIntersection(surfaceIds, ((TreeItemData) VirtualTree.getData(ti)).ids())) {
            spacesTreeItems.add(ti);
          }
        });
    surfacesTree.getAllTreeItems()
        .forEach(ti -> {
          if (anyIntersection(surfaceIds, ((TreeItemData) VirtualTree.getData(ti)).ids())) {
            surfacesTreeItems.add(ti);
          }
        });
    openingsTree.getAllTreeItems()
        .forEach(ti -> {
          if (anyIntersection(surfaceIds, ((TreeItemData) VirtualTree.getData(ti)).ids())) {
            openingsTreeItems.add(ti);
          }
        });

    spacesTree.setSelection(spacesTreeItems.toArray(new TreeItem[0]));
    surfacesTree.setSelection(surfacesTreeItems.toArray(new TreeItem[0]));
    openingsTree.setSelection(openingsTreeItems.toArray(new TreeItem[0]));
  }

  /**
   * Copies the first collection into a HashSet so each lookup from the second is constant time;
   * returns false if either collection is empty.
   */
  private static boolean anyIntersection(Collection<?> list1, Collection<?> list2) {
    HashSet<Object> set = new HashSet<>(list1);
    return ListFunctions.any(list2, set::contains);
  }

  public void addSurfacesSelectedCallback(Consumer<java.util.Set<String>> callback) {
    surfacesSelectedCallbacks.add(callback);
  }

  public void addModelChangedListener(Runnable runnable) {
    modelChangedListeners.add(runnable);
  }

  /**
   * Only stores the document; the trees are not rebuilt until setSpaces, setOpenings or refresh
   * runs.
   */
  public void setGbxml(Document gbxml) {
    this.gbxml = gbxml;
  }

  public void setSpaces(Map<Element, java.util.Set<String>> spacesBySurface) {
    // Both setters rebuild all three trees, so the first of two calls pairs the new map with the
    // previous map of the other kind.
    this.spacesBySurface = spacesBySurface;
    refresh();
  }

  public void setOpenings(Map<Element, Element> surfacesByOpening) {
    this.surfacesByOpening = surfacesByOpening;
    refresh();
  }

  public void refresh() {
    refreshSpaceTree();
    refreshSurfaceTree();
    refreshOpeningTree();
  }

  private void refreshSpaceTree() {
    List<VirtualTreeItem> items = new ArrayList<>();
    // Spaces come out in natural order of their ids; surfaceIds is filled after the TreeItemData
    // is built, and because the record holds that same list, the space item's ids end up including
    // all its surfaces.
    getSurfacesBySpace(spacesBySurface).forEach((spaceId, surfaces) -> {
      List<String> surfaceIds = new ArrayList<>();
      VirtualTreeItem spaceItem = new VirtualTreeItem();
      spaceItem.setData(new TreeItemData(List.of(spaceId), surfaceIds, null));
      spaceItem.setText(spaceId);
      items.add(spaceItem);

      surfaces.forEach(surfaceElement -> {
        String surfaceId = surfaceElement.getAttributeValue("id");
        String surfaceType = surfaceElement.getAttributeValue("surfaceType");

        surfaceIds.add(surfaceId);
        VirtualTreeItem surfaceItem = new VirtualTreeItem();
        // The surface child has no space id, so right-clicking it gives the surface menu rather
        // than the space menu.
        surfaceItem.setData(new TreeItemData(null, List.of(surfaceId), null));
        surfaceItem.setText(surfaceId, surfaceType);
        spaceItem.addChild(surfaceItem);

        // Every opening is checked against every surface, matching on the surface id.
        surfacesByOpening.forEach((opening, surface) -> {
          if (surface.getAttributeValue("id").equals(surfaceId)) {
            VirtualTreeItem openingItem = createOpeningItem(opening);
            surfaceItem.addChild(openingItem);
          }
        });
      });
    });
    spacesTree.refreshItems(items);
  }

  private void refreshSurfaceTree() {
    List<VirtualTreeItem> items = new ArrayList<>();
    // One top-level item per surface, in the map's iteration order, with its openings as children;
    // space ids are not shown in this tab.
    spacesBySurface.forEach((surfaceElement, spaces) -> {
      String surfaceId = surfaceElement.getAttributeValue("id");
      String surfaceType = surfaceElement.getAttributeValue("surfaceType");
      VirtualTreeItem surfaceItem = new VirtualTreeItem();
      surfaceItem.setData(new TreeItemData(null, List.of(surfaceId), null));
      surfaceItem.setText(surfaceId, surfaceType);
      items.add(surfaceItem);

      surfacesByOpening.forEach((opening, surface) -> {
        if (surface.getAttributeValue("id").equals(surfaceId)) {
          VirtualTreeItem openingItem = createOpeningItem(opening);
          surfaceItem.addChild(openingItem);
        }
      });
    });
    surfacesTree.refreshItems(items);
  }

  private void refreshOpeningTree() {
    List<VirtualTreeItem> items = new ArrayList<>();
    // Openings are listed flat, in the map's iteration order.
    surfacesByOpening.forEach((opening, surface) -> {
      VirtualTreeItem openingItem = createOpeningItem(opening);
      items.add(openingItem);
    });
    openingsTree.refreshItems(items);
  }

  private VirtualTreeItem createOpeningItem(Element openingElement) {
    String openingId = openingElement.getAttributeValue("id");
    String openingType = openingElement.getAttributeValue("openingType");
    VirtualTreeItem openingItem = new VirtualTreeItem();
    // Opening items carry only the opening id, so selectSurfaces matches them only by that id.
    openingItem.setData(new TreeItemData(null, null, List.of(openingId)));
    openingItem.setText(openingId, openingType);
    return openingItem;
  }


  /**
   * Inverts the surface-to-spaces map: {W1:{A,B}, W2:{A}} gives A:[W1,W2] and B:[W1]. Keys sort in
   * natural order, and each LinkedHashSet keeps surfaces in the order the input map yields them.
   */
  private static Map<String, Set<Element>> getSurfacesBySpace(Map<Element, java.util.Set<String>> spacesBySurface) {
    Map<String, Set<Element>> surfacesBySpace = new TreeMap<>(new NaturalOrderComparator());
    spacesBySurface.forEach((surface, spaceIds) -> {
      for (String spaceId : spaceIds) {
        surfacesBySpace.computeIfAbsent(spaceId, k -> new LinkedHashSet<>()).add(surface);
      }
    });
    return surfacesBySpace;
  }

  /**
   * Payload of each row: the ids of the kinds the row stands for, where null means none of that
   * kind.
   */
  record TreeItemData(List<String> spaceIds, List<String> surfaceIds, List<String> openingIds) {
    /**
     * Builds a new list of all ids in space, surface, opening order, skipping null lists.
     */
    public List<String> ids() {
      List<String> ids = new ArrayList<>();
      if (spaceIds != null) {
        ids.addAll(spaceIds);
      }
      if (surfaceIds != null) {
        ids.addAll(surfaceIds);
      }
      if (openingIds != null) {
        ids.addAll(openingIds);
      }
      return ids;
    }
  }
}

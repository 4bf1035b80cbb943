/*
 * Shows a building's items as a multi-select tree and converts between selected tree rows and
 * model items in both directions. refresh rebuilds a virtual row hierarchy from the Building and
 * hands it to VirtualTree. That hierarchy is a root row, then each item, with block openings
 * nested under their block and compound-solid and group children added recursively. Each row's
 * data is a list: one item, or [block, opening] for an opening row. setBuilding must come before
 * refresh, the Delete key or the context menu, since all of them use the building field. Selection
 * changes and model edits are announced to registered Runnable listeners.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Group;
import com.syneza.modeller.model.building.HasId;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.syneza.modeller.ui.VirtualTree.VirtualTreeItem;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TreeItem;

public class BuildingTree {
    private final VirtualTree tree;
    private Building building;
    private List<Runnable> selectionListeners=new ArrayList<>();
    private List<Runnable> modelChangedListeners=new ArrayList<>();

    public BuildingTree(Composite parent) {
        SashForm sashForm = new SashForm(parent, SWT.VERTICAL);

        tree=new VirtualTree(sashForm,SWT.MULTI,TreeItemIdStrategy.TEXT_AND_DATA_STRATEGY);
        tree.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Iterating a copy lets a listener add further listeners while running without a
                // ConcurrentModificationException from the ArrayList.
                new ArrayList<>(selectionListeners).forEach(Runnable::run);
            }
        });
        tree.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.keyCode == SWT.DEL)
                {
                    // The context menu's Delete rule picks what goes, so an opening row takes only
                    // its opening; then model-changed listeners run so views can rebuild.
                    building.deleteBuildingItems(new HashSet<>(BuildingItemContextMenu.getSpecificSelectedItems(getSelectedItems())));
                    modelChangedListeners.forEach(Runnable::run);
                }
            }
        });
        // A fresh context menu is built on each request from the current building and selection.
        tree.addMenuDetectListener(e->showContextMenu());
    }

    private void showContextMenu() {
        // The callback runs the model-changed listeners after the menu has acted on the model.
        new BuildingItemContextMenu(building).showContextMenu(tree.getTree(), getSelectedItems(), () -> modelChangedListeners.forEach(Runnable::run));
    }

    public void setEnabled(boolean enabled) {
        tree.setEnabled(enabled);
    }

    /**
     * Lists the kinds of item that can be selected as a whole row; Opening is deliberately absent,
     * so opening rows never count as top-level.
     */
    private static boolean isTopLevelType(Object object) {
        if (object instanceof Block) return true;
        if (object instanceof Mesh) return true;
        if (object instanceof Prism) return true;
        if (object instanceof Polygon) return true;
        if (object instanceof Line) return true;
        if (object instanceof CompoundSolid) return true;
        if (object instanceof Group) return true;
        return false;
    }

    public Set<BuildingItem> getSelectedItems()
    {
        // The LinkedHashSet keeps row order and drops duplicates: an opening row adds both its
        // block and its opening, and two opening rows of one block still add that block once.
        Set<BuildingItem> selectedItems = new LinkedHashSet<>();
        for (TreeItem item : tree.getSelection()) {
            // Every row's data is a List; list elements that are not BuildingItems are skipped.
            if (VirtualTree.getData(item) instanceof List<?> list) {
                for (Object data : list) {
                    if (data instanceof BuildingItem buildingItem) {
                        selectedItems.add(buildingItem);
                    }
                }
            }
        }
        return selectedItems;
    }

    public void selectItems(Set<? extends Object> items)
    {
        // getId yields null for anything that is not HasId, so only items carrying an id can match
        // rows by id below.
        Set<Long> itemIds=new HashSet<>(ListFunctions.compact(ListFunctions.map(items, BuildingTree::getId)));

        // Openings take precedence; top-level items are only selected when no opening matches
        Set<TreeItem> selection=new HashSet<>();
        for (TreeItem item : tree.getAllTreeItems()) {
            if (VirtualTree.getData(item) instanceof List<?> list) {
                // Opening rows match by the opening object itself, not by id.
                if (ListFunctions.any(list, x -> x instanceof Opening && items.contains(x))) {
                    selection.add(item);
                }
            }
        }
        if (selection.isEmpty()) {
            for (TreeItem item : tree.getAllTreeItems()) {
                if (VirtualTree.getData(item) instanceof List<?> list) {
                    // Every element must be top-level and match, which rules out opening rows
                    // (they hold an Opening). A row matches by equal object or by equal id, so a
                    // different instance with id 7 still selects the row holding item 7.
                    if (ListFunctions.all(list, x -> isTopLevelType(x) && (items.contains(x) || itemIds.contains(getId(x))))) {
                        selection.add(item);
                    }
                }
            }
        }
        // Replaces the whole selection; an empty array clears it.
        tree.setSelection(selection.toArray(new TreeItem[0]));
    }

    static private Long getId(Object item) {
        return item instanceof HasId ? ((HasId)item).getId() : null;
    }

    public void setBuilding(Building building) {
        this.building=building;
    }

    public void refresh()
    {
        // Checked before refreshing so the root is expanded only on the first fill, leaving the
        // user's expansion alone on later refreshes.
        var noItems=tree.getTree().getTopItem()==null;
        VirtualTreeItem buildingTreeItem = new VirtualTreeItem();
        buildingTreeItem.setText("Building");
        buildingTreeItem.setData(List.of(building));
        addBuildingItems(buildingTreeItem,building.getBuildingItems());
        tree.refreshItems(List.of(buildingTreeItem));
        if (noItems)
        {
            tree.getTree().getTopItem().setExpanded(true);
        }
    }

    /**
     * Recursive: every item gets its own row, and containers add their children beneath it.
     */
    private void addBuildingItems(final VirtualTreeItem parent, Collection<? extends BuildingItem> buildingItems) {
        for (var buildingItem : buildingItems) {
            VirtualTreeItem treeItem = new VirtualTreeItem();
            treeItem.setData(List.of(buildingItem));
            treeItem.setText(buildingItem.getName());
            parent.addChild(treeItem);
            if (buildingItem instanceof Block block) {
                // Openings of both exterior and interior walls become child rows. Their data also
                // carries the block, so selecting one reports both the block and the opening.
                ListFunctions.concat(block.getExteriorWalls(), block.getInteriorWalls()).forEach(wall -> {
                    wall.getOpenings().forEach(opening -> {
                        VirtualTreeItem openingTreeItem = new VirtualTreeItem();
                        openingTreeItem.setData(List.of(block, opening));
                        // String.valueOf is used so that a null opening type shows as the text
                        // "null" instead of throwing.
                        openingTreeItem.setText(String.valueOf(opening.getType()));
                        treeItem.addChild(openingTreeItem);
                    });
                });
            } else if (buildingItem instanceof CompoundSolid solid){
                addBuildingItems(treeItem, solid.getChildren());
            } else if (buildingItem instanceof Group group){
                addBuildingItems(treeItem, group.getChildren());
            }
        }
    }

    public void addSelectionListener(Runnable listener) {
        this.selectionListeners.add(listener);
    }

    public void addModelChangedListener(Runnable listener) {this.modelChangedListeners.add(listener); }

    public void selectAll() {
        tree.selectAll();
    }
}

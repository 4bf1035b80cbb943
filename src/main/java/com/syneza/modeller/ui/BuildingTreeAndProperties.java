/*
 * Pairs a BuildingTree with a property form in a vertical sash, or shows only the form when
 * showTree is false. Tree selection changes drive the form: selected openings win, otherwise
 * top-level items are shown, and otherwise the form is cleared. Without a tree, the form only
 * changes through selectItems. Every tree-related method does nothing when the tree is absent.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Group;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;

public class BuildingTreeAndProperties {
    private final BuildingTree tree;
    private final BuildingPropertyForm propertyForm;
    private Building building;
    public BuildingTreeAndProperties(Composite parent,boolean showTree) {
        if (showTree) {
            SashForm sashForm = new SashForm(parent, SWT.VERTICAL);
            tree = new BuildingTree(sashForm);
            // Registered in the constructor, so this listener runs before any added later through
            // addSelectionListener and the form is current when those run.
            tree.addSelectionListener(() -> refreshPropertyFormSelection(getSelectedItems()));
            propertyForm = new BuildingPropertyForm(sashForm);
        } else {
            tree=null;
            propertyForm = new BuildingPropertyForm(parent);
        }
    }

    public void setEnabled(boolean enabled) {
        if (tree != null)
            tree.setEnabled(enabled);
    }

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


    /**
     * Because an opening row selects its block too, selecting that row gives {block, opening}; the
     * opening wins, so the form gets [opening] alone.
     */
    private void refreshPropertyFormSelection(Set<BuildingItem> selectedItems) {
        List<BuildingItem> selectedOpenings =ListFunctions.select(selectedItems,item -> item instanceof Opening);
        List<BuildingItem> selectedTopLevels = ListFunctions.select(selectedItems, item -> isTopLevelType(item));
        if (!selectedOpenings.isEmpty()) {
            propertyForm.setBuildingItems(selectedOpenings);
        } else if (!selectedTopLevels.isEmpty()) {
            propertyForm.setBuildingItems(selectedTopLevels);
        } else {
            propertyForm.clear();
        }
    }

    public Set<BuildingItem> getSelectedItems()
    {
        // Without a tree a new empty set is returned each time.
        return tree != null ? tree.getSelectedItems() : new LinkedHashSet<>();
    }

    public void selectItems(Set<? extends Object> items)
    {
        if (tree!=null) {

            // The tree may select something other than what was asked for, because openings take
            // precedence there. So the form reads back the tree's actual selection.
            tree.selectItems(items);

            refreshPropertyFormSelection(getSelectedItems());
        } else
        {
            // Without a tree, non-BuildingItem entries are dropped and the same openings-first
            // rule applies to what remains.
            refreshPropertyFormSelection(getBuildingItems(items));
        }
    }

    private static Set<BuildingItem> getBuildingItems(Set<? extends Object> items) {
        Set<BuildingItem> buildingItems = new LinkedHashSet<>();
        items.forEach(item -> {
            if (item instanceof BuildingItem buildingItem) {
                buildingItems.add(buildingItem);
            }
        });
        return buildingItems;
    }

    public void setBuilding(Building building)
    {
        this.building=building;
        propertyForm.setBuilding(building);
        if (tree!=null)
            tree.setBuilding(building);
    }

    public void refresh()
    {
        if (tree!=null)
            tree.refresh();
    }

    public void addSelectionListener(Runnable listener) {
        if (tree!=null)
            this.tree.addSelectionListener(listener);
    }

    public void addModelChangedListener(Runnable listener) {
        if (tree!=null)
            this.tree.addModelChangedListener(listener);
        // The form's listener is added whether or not a tree exists, since form edits change the
        // model in both layouts.
        this.propertyForm.addModelChangedListener(listener);
    }

    public void selectAll() {
        if (tree!=null)
            tree.selectAll();
    }
}

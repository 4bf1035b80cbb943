/*
 * Builds a right-click menu for the current selection in a building model and applies the chosen
 * edit to the building passed to the constructor. showContextMenu splits the selection into
 * top-level items and the most specific items, picks the entries to offer from their types, and
 * wires each entry to a private edit method plus the caller's model-changed callback. Most edit
 * methods first check that the items sit directly in the building's item list. Many then gather
 * the items of one type into an insertion-ordered set and swap them for converted forms through
 * addBuildingItems and deleteBuildingItems. Extrude and Pitch wait for the user to answer a number
 * prompt before editing.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.CompoundSolid;
import com.syneza.modeller.model.building.Group;
import com.syneza.modeller.model.building.HasLocation;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.model.building.Prism;
import com.syneza.modeller.model.building.Units;
import com.syneza.modeller.model.building.Wall;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class BuildingItemContextMenu {
    
    /**
     * The model every edit acts on. The units entries change this building's units rather than
     * reading a Building from the selection.
     */
    private final Building building;
    
    public BuildingItemContextMenu(Building building) {
        this.building = building;
    }
    
    /**
     * A new menu is built and attached to the parent on each call, and the one before it is
     * released. An empty selection returns early and leaves the parent with no menu.
     */
    public void showContextMenu(Control parent, Set<BuildingItem> items, Runnable modelChangedCallback) {
        if(parent.getMenu() != null) parent.getMenu().dispose();
        parent.setMenu(null);
        if(items.isEmpty()) return;
        Menu menu = new Menu(parent);
        // Top-level items drive the structural entries, while Delete removes the specific items,
        // which prefer nested selections. Both lists are computed once here and captured by the
        // entry lambdas, so an entry acts on the selection as it was when the menu opened.
        List<BuildingItem> topLevelItems = getTopLevelSelectedItems(items);
        List<BuildingItem> specificItems = getSpecificSelectedItems(items);
        // A selection whose top-level part is all Building items gets only the units toggle, which
        // offers whichever of SI and IP is not current. Any other selection falls to the else
        // branch, including one with no top-level items at all.
        if(topLevelItems.size() > 0 && ListFunctions.all(topLevelItems, item -> item instanceof Building)) {
            if(building.getUnits() == Units.SI) {
                createMenuItem(menu, "Change to IP Units", () -> {
                    building.setUnits(Units.IP);
                    modelChangedCallback.run();
                });
            } else {
                createMenuItem(menu, "Change to SI Units", () -> {
                    building.setUnits(Units.SI);
                    modelChangedCallback.run();
                });
            }
        } else {
            createMenuItem(menu, "Delete", () -> {
                deleteItems(specificItems);
                modelChangedCallback.run();
            });
            // Union and group need at least two top-level items; with only one there is nothing to
            // combine.
            if(topLevelItems.size() >= 2) {
                createMenuItem(menu, "Create Solid (Union)", () -> {
                    unionItems(topLevelItems);
                    modelChangedCallback.run();
                });
                createMenuItem(menu, "Create Group", () -> {
                    groupItems(topLevelItems);
                    modelChangedCallback.run();
                });
            }
            // With no top-level items, as when only nested items are selected, the menu ends here
            // holding just Delete.
            if(topLevelItems.size() > 0) {
                if(ListFunctions.all(topLevelItems, item -> item instanceof CompoundSolid)) {
                    createMenuItem(menu, "Split Solid", () -> {
                        splitItems(topLevelItems);
                        modelChangedCallback.run();
                    });
                }
                if(ListFunctions.all(topLevelItems, item -> item instanceof Group)) {
                    createMenuItem(menu, "Ungroup", () -> {
                        ungroup(topLevelItems);
                        modelChangedCallback.run();
                    });
                }
                if(ListFunctions.all(topLevelItems, item -> item instanceof Polygon)) {
                    createMenuItem(menu, "Flip", () -> flipItems(topLevelItems, modelChangedCallback));
                    createMenuItem(menu, "Extrude...", () -> extrudeItems(topLevelItems, modelChangedCallback));
                    createMenuItem(menu, "Pitch...", () -> pitchItems(topLevelItems, modelChangedCallback));
                    // Offered when at least one polygon carries a gbXML type.
                    if(ListFunctions.any(topLevelItems, item -> ((Polygon)item).getGbxmlType() != null)) {
                        createMenuItem(menu, "Remove gbXML properties", () -> removeGbxmlProperties(topLevelItems, modelChangedCallback));
                    }
                }
                if(ListFunctions.all(topLevelItems, item -> item instanceof Polygon)) {
                    // Polygons can only become a mesh if together they form a closed surface
                    Mesh mesh = new Mesh();
                    // Faces come from each polygon's transformed points. intersectFaces and
                    // isEnclosed run now, while the menu is being built, so the entry adds the
                    // very mesh that was already tested.
                    mesh.setFaces(ListFunctions.map(topLevelItems, item -> ((Polygon)item).getTransformedPoints()));
                    mesh.intersectFaces();
                    if(mesh.isEnclosed()) {
                        createMenuItem(menu, "Convert to Mesh", () -> {
                            building.addBuildingItems(List.of(mesh));
                            building.deleteBuildingItems(new HashSet<>(topLevelItems));
                            modelChangedCallback.run();
                        });
                    }
                }
                if(ListFunctions.all(topLevelItems, item -> item instanceof Mesh)) {
                    createMenuItem(menu, "Convert to Polygons", () -> {
                        convertToPolygons(topLevelItems);
                        modelChangedCallback.run();
                    });
                    createMenuItem(menu, "Flip", () -> flipItems(topLevelItems, modelChangedCallback));
                }
                // Convert to Mesh here builds one mesh per prism through toMesh. The polygon case
                // above instead merges all selected polygons into a single mesh.
                if(ListFunctions.all(topLevelItems, item -> item instanceof Prism)) {
                    createMenuItem(menu, "Convert to Block", () -> {
                        convertToBlock(topLevelItems);
                        modelChangedCallback.run();
                    });
                    createMenuItem(menu, "Convert to Mesh", () -> {
                        building.addBuildingItems(ListFunctions.map(topLevelItems, item -> ((Prism)item).toMesh()));
                        building.deleteBuildingItems(new HashSet<>(topLevelItems));
                        modelChangedCallback.run();
                    });
                }
                if(ListFunctions.all(topLevelItems, item -> item instanceof Block)) {
                    createMenuItem(menu, "Convert to Prisms", () -> {
                        convertToPrisms(topLevelItems);
                        modelChangedCallback.run();
                    });
                    createMenuItem(menu, "Create Duplicate Above", () -> {
                        createDuplicateAbove(topLevelItems);
                        modelChangedCallback.run();
                    });
                }
                new MenuItem(menu, SWT.SEPARATOR);
                createMenuItem(menu, "Hide", () -> {
                    // Hide and Show act on the whole selection, nested items included, not only
                    // the top-level ones.
                    items.forEach(item -> item.setVisible(false));
                    modelChangedCallback.run();
                });
                createMenuItem(menu, "Show", () -> {
                    items.forEach(item -> item.setVisible(true));
                    modelChangedCallback.run();
                });
            }
        }
        parent.setMenu(menu);
    }
    
    /**
     * Each entry runs its callback when selected. The flip, extrude, pitch and gbXML entries pass
     * the model-changed callback through, because those methods run it themselves.
     */
    private static void createMenuItem(Menu menu, String name, Runnable callback) {
        MenuItem menuItem = new MenuItem(menu, SWT.NONE);
        menuItem.setText(name);
        menuItem.addListener(SWT.Selection, e -> callback.run());
    }

    /**
     * Keeps only items of the types listed in isTopLevelType, in the set's iteration order.
     */
    private List<BuildingItem> getTopLevelSelectedItems(Set<BuildingItem> items) {
        return ListFunctions.select(items, item -> isTopLevelType(item));
    }
    
    // Prefers nested items when any are selected, otherwise falls back to the top-level ones. A
    // wall's face stands for its Block, so walls fall back too. Delete here and in the building
    // tree removes these.
    public static List<BuildingItem> getSpecificSelectedItems(Set<BuildingItem> items) {
        List<BuildingItem> topLevel = ListFunctions.select(items, item -> isTopLevelType(item));
        List<BuildingItem> notTopLevel = ListFunctions.select(items, item -> !isTopLevelType(item) && !(item instanceof Wall));
        return notTopLevel.isEmpty() ? topLevel : notTopLevel;
    }

    /**
     * Lists the types that stand alone in the building; any other item, such as a wall, counts as
     * nested.
     */
    private static boolean isTopLevelType(Object object) {
        if(object instanceof Building) return true;
        if(object instanceof Block) return true;
        if(object instanceof Mesh) return true;
        if(object instanceof Prism) return true;
        if(object instanceof Polygon) return true;
        if(object instanceof CompoundSolid) return true;
        if(object instanceof Group) return true;
        return false;
    }
    
    /**
     * True only when every item is in the building's own item list. When any item is missing from
     * that list, the calling edit returns without changes.
     */
    private boolean areTopLevel(Collection<BuildingItem> items) {
        return building.getBuildingItems().containsAll(items);
    }
    
    private void deleteItems(Collection<BuildingItem> items) {
        building.deleteBuildingItems(new HashSet<>(items));
    }
    
    /**
     * Each child with a location is shifted by its solid's location before it is lifted out: a
     * child at (1, 0, 0) in a solid at (10, 0, 0) ends up at (11, 0, 0). Children without a
     * location move over unchanged.
     */
    private void splitItems(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        Set<CompoundSolid> solids = new LinkedHashSet<>();
        for(BuildingItem item : items) {
            if(item instanceof CompoundSolid solid) solids.add(solid);
        }
        List<BuildingItem> buildingItems = new ArrayList<>();
        for(CompoundSolid solid : solids) {
            solid.getChildren().forEach(child -> {
                if(child instanceof HasLocation location) {
                    location.setLocation(location.getLocation().add(solid.getLocation()));
                }
                buildingItems.add(child);
            });
        }
        // The solids are removed before their children are added back as top-level items.
        building.deleteBuildingItems(solids);
        building.addBuildingItems(buildingItems);
    }
    
    /**
     * Same steps as splitItems, applied to groups: each located child is offset by its group's
     * location, the groups are removed, and the children join the building's list.
     */
    private void ungroup(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        Set<Group> groups = new LinkedHashSet<>();
        for(BuildingItem item : items) {
            if(item instanceof Group group) groups.add(group);
        }
        List<BuildingItem> buildingItems = new ArrayList<>();
        for(Group group : groups) {
            group.getChildren().forEach(child -> {
                if(child instanceof HasLocation location) {
                    location.setLocation(location.getLocation().add(group.getLocation()));
                }
                buildingItems.add(child);
            });
        }
        building.deleteBuildingItems(groups);
        building.addBuildingItems(buildingItems);
    }
    
    /**
     * The chosen items are looked up in the building's own list and removed. The collection as
     * passed then becomes the children of a new solid, which takes their place. Child locations
     * are left as they are.
     */
    private void unionItems(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        List<BuildingItem> buildingItems = ListFunctions.select(building.getBuildingItems(), items::contains);
        building.deleteBuildingItems(new HashSet<>(buildingItems));
        CompoundSolid solid = new CompoundSolid();
        solid.setChildren(items);
        building.addBuildingItem(solid);
    }
    
    /**
     * Same steps as unionItems, but the children go into a new Group.
     */
    private void groupItems(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        List<BuildingItem> buildingItems = ListFunctions.select(building.getBuildingItems(), items::contains);
        building.deleteBuildingItems(new HashSet<>(buildingItems));
        Group group = new Group();
        group.setChildren(items);
        building.addBuildingItem(group);
    }
    
    /**
     * Reverses each polygon's point order and each face of a mesh, turning its winding the other
     * way; other types are skipped. Unlike the other edits, it does not check areTopLevel, and it
     * runs the model-changed callback itself.
     */
    private void flipItems(Collection<BuildingItem> items, Runnable modelChangedCallback) {
        for(BuildingItem item : items) {
            if(item instanceof Polygon polygon) {
                polygon.setPoints(ListFunctions.reverse(polygon.getPoints()));
            } else if(item instanceof Mesh mesh) {
                mesh.setFaces(ListFunctions.map(mesh.getFaces(), face -> ListFunctions.reverse(face)));
            }
        }
        modelChangedCallback.run();
    }
    
    /**
     * The top-level check runs when the entry is picked. The edit happens only once the prompt
     * returns a distance, and then each distinct polygon is replaced by its extrusion. Items that
     * are not polygons are ignored.
     */
    private void extrudeItems(Collection<BuildingItem> items, Runnable modelChangedCallback) {
        if(!areTopLevel(items)) return;
        String units = building.getLengthUnits();
        new MessagePopup(Display.getCurrent().getActiveShell()).promptForDouble("Extrude", "Distance (" + units + ")", distance -> {
            Set<Polygon> polygons = new LinkedHashSet<>();
            for(BuildingItem item : items) {
                if(item instanceof Polygon polygon) polygons.add(polygon);
            }
            building.addBuildingItems(ListFunctions.map(polygons, polygon -> polygon.extrude(distance)));
            building.deleteBuildingItems(polygons);
            modelChangedCallback.run();
        });
    }
    
    /**
     * Sets all six gbXML fields of each polygon to null and then reports the change.
     */
    private void removeGbxmlProperties(Collection<BuildingItem> items, Runnable modelChangedCallback) {
        if(!areTopLevel(items)) return;
        for(BuildingItem item : items) {
            if(item instanceof Polygon polygon) {
                polygon.setGbxmlId(null);
                polygon.setGbxmlParentSurface(null);
                polygon.setGbxmlSpaces(null);
                polygon.setGbxmlType(null);
                polygon.setGbxmlConstruction(null);
                polygon.setGbxmlWindowType(null);
            }
        }
        modelChangedCallback.run();
    }
    
    private void pitchItems(Collection<BuildingItem> items, Runnable modelChangedCallback) {
        if(!areTopLevel(items)) return;
        String units = building.getLengthUnits();
        // Each polygon is replaced by its pitched result. A polygon that is not a rectangle comes
        // back as itself, so the sources are removed before the results are added.
        new MessagePopup(Display.getCurrent().getActiveShell()).promptForDouble("Pitch", "Height (" + units + ")", height -> {
            Set<Polygon> polygons = new LinkedHashSet<>();
            for(BuildingItem item : items) {
                if(item instanceof Polygon polygon) polygons.add(polygon);
            }
            // All pitched results are collected, in the set's order, before any polygon is
            // deleted.
            List<BuildingItem> pitched = ListFunctions.map(polygons, polygon -> polygon.pitch(height));
            building.deleteBuildingItems(polygons);
            building.addBuildingItems(pitched);
            modelChangedCallback.run();
        });
    }
    
    /**
     * A mesh may yield several polygons, so flatMap joins them into one list before the meshes are
     * removed.
     */
    private void convertToPolygons(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        Set<Mesh> meshes = new LinkedHashSet<>();
        for(BuildingItem item : items) {
            if(item instanceof Mesh mesh) meshes.add(mesh);
        }
        building.addBuildingItems(ListFunctions.flatMap(meshes, mesh -> mesh.toPolygons()));
        building.deleteBuildingItems(meshes);
    }
    
    /**
     * Each distinct prism becomes one block added to the building, and then the prisms are
     * removed.
     */
    private void convertToBlock(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        Set<Prism> prisms = new LinkedHashSet<>();
        for(BuildingItem item : items) {
            if(item instanceof Prism prism) prisms.add(prism);
        }
        building.addBuildingItems(ListFunctions.map(prisms, prism -> prism.toBlock()));
        building.deleteBuildingItems(prisms);
    }
    
    /**
     * A block may yield several prisms, so flatMap joins them before the blocks are removed.
     */
    private void convertToPrisms(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        Set<Block> blocks = new LinkedHashSet<>();
        for(BuildingItem item : items) {
            if(item instanceof Block block) blocks.add(block);
        }
        building.addBuildingItems(ListFunctions.flatMap(blocks, block -> block.toPrisms()));
        building.deleteBuildingItems(blocks);
    }
    /**
     * Adds one copy per block from createDuplicateAbove. Unlike the conversions, it keeps the
     * original blocks.
     */
    private void createDuplicateAbove(Collection<BuildingItem> items) {
        if(!areTopLevel(items)) return;
        Set<Block> blocks = new LinkedHashSet<>();
        for(BuildingItem item : items) {
            if(item instanceof Block block) blocks.add(block);
        }
        building.addBuildingItems(ListFunctions.map(blocks, block -> block.createDuplicateAbove()));
    }
    
}

/*
 * Coordinates an editor in which one building is shown in a 3D canvas, a 2D plan canvas, a
 * building tree and a gbXML viewer. It keeps their selections in step and rebuilds them after
 * edits. A selection made in any view is mapped onto 3D faces through each face's data items and
 * then pushed to the other views. refreshModel is the shared path after a change: it rebuilds
 * every view from the building, saves an undo state and restores the selection. File, clipboard,
 * tool and camera commands end here and act on whichever canvas is active.
 */
package com.syneza.modeller;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.gbxml.GbxmlExporter;
import com.syneza.modeller.gbxml.GbxmlImporter;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.UndoRedo;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.HasLocation;
import com.syneza.modeller.model.building.Mesh;
import com.syneza.modeller.obj.ObjExporter;
import com.syneza.modeller.obj.ObjImporter;
import com.syneza.modeller.tool3d.CameraTool;
import com.syneza.modeller.tool3d.LineTool;
import com.syneza.modeller.tool3d.MoveFaceTool;
import com.syneza.modeller.tool3d.MoveTool;
import com.syneza.modeller.tool3d.MoveVertexTool;
import com.syneza.modeller.tool3d.PolygonBlockTool;
import com.syneza.modeller.tool3d.PolygonPolygonTool;
import com.syneza.modeller.tool3d.PolygonPrismTool;
import com.syneza.modeller.tool3d.RectangleBlockTool;
import com.syneza.modeller.tool3d.RectanglePolygonTool;
import com.syneza.modeller.tool3d.RotateTool;
import com.syneza.modeller.tool3d.ScaleTool;
import com.syneza.modeller.tool3d.SelectionTool;
import com.syneza.modeller.tool3d.Tool3d;
import com.syneza.modeller.ui.BuildingItemContextMenu;
import com.syneza.modeller.ui.BuildingTreeAndProperties;
import com.syneza.modeller.ui.GbxmlViewer;
import com.syneza.modeller.ui.construction.ConstructionsPopup;
import com.gsl.gwt.shared.util.ListFunctions;
import com.gsl.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MainController {

	/**
	 * The view widgets all come from mainView in the constructor; the controller keeps references
	 * to them but does not create them.
	 */
	private final JoglCanvas mainCanvas;
	private final PlanCanvas planCanvas; 
	private final GbxmlViewer gbxmlViewer;
	private final BuildingTreeAndProperties buildingTree;
	private final Label statusLabel;
	
	/**
	 * The single building that every command edits. Loading and clearing change its contents
	 * rather than replacing the object, so the views and tools keep pointing at it.
	 */
	private final Building building;
	private final EventBus eventBus;
	private final UndoRedo undoRedo;
	
	private final MainView mainView;
	
	/**
	 * Each 3D tool is built once with this controller and then reused; selectTool only changes
	 * which one is active.
	 */
	private final SelectionTool selectionTool;
	private final CameraTool cameraTool;
	private final PolygonBlockTool polygonBlockTool;
    private final PolygonPrismTool polygonPrismTool;
    private final PolygonPolygonTool polygonPolygonTool;
	private final RectanglePolygonTool rectanglePolygonTool;
	private final RectangleBlockTool rectangleBlockTool;
	private final LineTool lineTool;
	private final MoveTool moveTool;
	private final MoveVertexTool moveVertexTool;
	private final MoveFaceTool moveFaceTool;
	private final ScaleTool scaleTool;
	private final RotateTool rotateTool;
	
	/**
	 * Holds copies of cut or copied items, not the building's own objects, so later edits do not
	 * change what gets pasted. Because it is a HashSet, paste order does not follow selection
	 * order.
	 */
	private final Set<BuildingItem> clipBoard = new HashSet<>();
	
	public MainController(EventBus eventBus, MainView mainView, Building building, UndoRedo undoRedo) {
		this.eventBus = eventBus;
		this.mainView = mainView;
		mainCanvas = mainView.getMainCanvas();
		planCanvas = mainView.getPlanCanvas();
		gbxmlViewer = mainView.getGbxmlViewer();
		buildingTree = mainView.getBuildingTree();
		statusLabel = mainView.getStatusLabel();
		this.building = building;
		this.undoRedo = undoRedo;
		selectionTool = new SelectionTool(this);
		cameraTool = new CameraTool(this);
		polygonBlockTool = new PolygonBlockTool(this);
        polygonPrismTool = new PolygonPrismTool(this);
        polygonPolygonTool = new PolygonPolygonTool(this);
		rectanglePolygonTool = new RectanglePolygonTool(this);
		rectangleBlockTool = new RectangleBlockTool(this);
		lineTool = new LineTool(this);
		moveTool = new MoveTool(this);
		moveVertexTool = new MoveVertexTool(this);
		moveFaceTool = new MoveFaceTool(this);
		scaleTool = new ScaleTool(this);
		rotateTool = new RotateTool(this);
		
		// The tree and the gbXML viewer get the shared building and undo history before the first
		// refreshModel call below.
		buildingTree.setBuilding(building);
		gbxmlViewer.setUndoRedo(undoRedo);
		
		// A 3D face is selected when any of its data items is among the tree's selected items. The
		// plan and gbXML viewer then follow; the tree itself is not told again.
		buildingTree.addSelectionListener(() -> {
			var selectedItems = buildingTree.getSelectedItems();
			for (var face : mainCanvas.getModel().getFaces()) {
				face.setSelected(anyIntersection(selectedItems, face.getData()));
			}
			mainCanvas.redraw();
			planCanvas.selectionUpdated(selectedItems);
			gbxmlViewer.selectItems(selectedItems);
		});
		
		// Edits made in the tree rebuild every view.
		buildingTree.addModelChangedListener(() -> refreshModel());

		// bind 2d canvas
		planCanvas.addSelectionListener(() -> {
			// Uses the same mapping as the tree listener, but the gbXML viewer is not updated from
			// a plan selection.
			var selectedItems = planCanvas.getSelection();
			for (var face : mainCanvas.getModel().getFaces()) {
				face.setSelected(anyIntersection(selectedItems, face.getData()));
			}
			mainCanvas.redraw();
			buildingTree.selectItems(selectedItems);
		});
		
		eventBus.addModelSelectionChangedHandler(() -> {
			// Here the faces already carry the selection, so it is read back from them and sent to
			// the tree and the plan.
			var selectedItems = getModelSelectedItems();
			buildingTree.selectItems(selectedItems);
			planCanvas.selectionUpdated(selectedItems);
		});
		
		// 3d
		mainCanvas.addContextMenuHandler(() -> {
			// The context menu gets refreshModel to call after it edits the building.
			var items = getModelSelectedItems();
			var buildingItemContextMenu = new BuildingItemContextMenu(building);
			buildingItemContextMenu.showContextMenu(mainCanvas, items, this::refreshModel);
		});

		gbxmlViewer.addSelectionListener(selectedItems -> {
			for (var face : mainCanvas.getModel().getFaces()) {
				face.setSelected(anyIntersection(selectedItems, face.getData()));
			}
			mainCanvas.redraw();
			// The viewer's collection is copied into a Set for the tree.
			buildingTree.selectItems(new HashSet<>(selectedItems));
		});
		
		// Builds the first faces and views now that every listener is attached; this also saves a
		// first undo state.
		refreshModel();
		
		// Starts on the selection tool, paired with the camera tool like every other tool.
		selectSelectionTool();
		
		mainCanvas.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Space and Esc are matched on keyCode, but the letter shortcuts use the typed
				// character, so they are case-sensitive: 'L' does not pick the line tool.
				if (e.keyCode == ' ' || e.keyCode == SWT.ESC) {
					// Set to select tool
					selectSelectionTool();
				} else if (e.keyCode == SWT.DEL) {
					// Delete the selected items
					building.deleteBuildingItems(new HashSet<>(getModelSelectedItems()));
					// Rebuilds all views from the reduced building and saves an undo state.
					refreshModel();
				} else if (e.character == 'l') {
					selectLineTool();
				} else if (e.character == 'r') {
					selectRectanglePolygonTool();
				} else if (e.character == 'm') {
					selectMoveTool();
				}
			}
		});

		// Any code holding the event bus can ask for this full rebuild by calling
		// fireModelChanged.
		eventBus.addModelChangedHandler(() -> refreshModel());
	}

	/**
	 * Copies collection1 into a HashSet so each membership test is a hash lookup, then checks
	 * collection2's elements against it. Example: a selection of {wallA} and face data [zone1,
	 * wallA] gives true, while an empty selection gives false.
	 */
	private static boolean anyIntersection(Collection<?> collection1, Collection<?> collection2) {
		HashSet<Object> set1 = new HashSet<>(collection1);
		return ListFunctions.any(collection2, set1::contains);
	}

	/**
	 * Reads the selection back from the 3D faces: every BuildingItem in the data of each selected
	 * face, in face order and without duplicates. Data that is not a BuildingItem is skipped, and
	 * two faces of one block yield that block once.
	 */
	public Set<BuildingItem> getModelSelectedItems() {
		Set<BuildingItem> selectedItems = new LinkedHashSet<>();
		for (var face : mainCanvas.getModel().getFaces()) {
			if (face.isSelected()) {
				for (Object data : face.getData()) {
					if (data instanceof BuildingItem buildingItem) {
						selectedItems.add(buildingItem);
					}
				}
			}
		}
		return selectedItems;
	}

	/**
	 * The reverse of getModelSelectedItems. Each face is cleared first, then selected if any of
	 * its data items is in the set, so an empty set deselects everything.
	 */
	private void setModelSelectedItems(Set<BuildingItem> selectedItems) {
		for (var face : mainCanvas.getModel().getFaces()) {
			face.setSelected(false);
			for (Object data : face.getData()) {
				if (selectedItems.contains(data)) {
					face.setSelected(true);
				}
			}
		}
	}

	/** Deselects every face of the 3D model. */
	public void deselectAll() {
		for (var face : mainCanvas.getModel().getFaces()) {
			face.setSelected(false);
		}
	}

	public void refreshModel() {
		// The selection is captured before the faces are replaced and reapplied afterwards by
		// matching items, so it survives the rebuild.
		Set<BuildingItem> selectedItems = getModelSelectedItems();
		
		mainCanvas.setFaces(building.getFaces());
		buildingTree.refresh();
		gbxmlViewer.setBuilding(building);
		// Every refresh records an undo state, so each call to refreshModel adds a step to the
		// history.
		undoRedo.saveState("Undo State");
		planCanvas.setBuilding(building);

		setModelSelectedItems(selectedItems);
	}

	/** Rebuilds the 3D faces only, without refreshing the other views. */
	public void regenerateGeometry() {
        // Saves and restores the selection the same way refreshModel does, but saves no undo
        // state.
        var selectedItems = getModelSelectedItems();
        mainCanvas.setFaces(building.getFaces());
        setModelSelectedItems(selectedItems);
    }
	
	public Model getModel() {
		return mainCanvas.getModel();
	}
	
	public void setStatusLabel(String label) {
		statusLabel.setText(label);
	}
	
	public Building getBuilding() {
		return building;
	}
	
	public JoglCanvas getMainCanvas() {
		return mainCanvas;
	}
	
	public EventBus getEventBus() {
		return eventBus;
	}

	// 3D tools
	
	public void selectSelectionTool() {
		// Among the 3D tools, only selection, line and move also switch the plan canvas to a
		// matching tool.
		selectTool(selectionTool);
		planCanvas.selectSelectionTool();
	}
	
	public void selectPolygonBlockTool() {
		selectTool(polygonBlockTool);
	}

    public void selectPolygonPrismTool() {
        selectTool(polygonPrismTool);
    }

    public void selectPolygonPolygonTool() {
        selectTool(polygonPolygonTool);
    }

    public void selectRectanglePolygonTool() {
		selectTool(rectanglePolygonTool);
	}
	
	public void selectLineTool() {
		selectTool(lineTool);
		planCanvas.selectLineTool();
	}

    public void selectMeasureLineTool() {
        // A plan-only tool; the active 3D tool is left unchanged.
        planCanvas.selectMeasureLineTool();
    }

    public void selectRectangleBlockTool() {
		selectTool(rectangleBlockTool);
	}
	
	public void selectMoveTool() {
		selectTool(moveTool);
		planCanvas.selectMoveTool();
	}

	public void selectMoveVertexTool() {
		selectTool(moveVertexTool);
	}

	public void selectMoveFaceTool() {
		selectTool(moveFaceTool);
	}

	public void selectScaleTool() {
		selectTool(scaleTool);
		// Runs after activation so the scale tool works from the current selection.
		scaleTool.refreshSelection();
	}

    public void selectRotateTool() {
        selectTool(rotateTool);
    }

    // 2D plan tools
    
    public void selectAddWindowTool() {
		// These set a tool on the plan canvas only; the 3D canvas keeps its current tool.
		planCanvas.selectAddWindowTool();
	}
	
	public void selectAddDoorTool() {
		planCanvas.selectAddDoorTool();
	}

	public void selectAddVertexTool() {
		planCanvas.selectAddVertexTool();
	}
	
	public void selectRemoveVertexTool() {
		planCanvas.selectRemoveVertexTool();
	}
	
	private void selectTool(Tool3d tool) {
		// The camera tool is listed alongside whichever tool is chosen, so both stay active
		// together.
		mainCanvas.setActiveTools(List.of(cameraTool, tool));
	}

	public void newFile() {
		planCanvas.setBlock(null);
		building.clear(); 
		refreshGbxml();
		refreshModel();
		// The undo history is cleared last, after refreshModel has saved its state.
		undoRedo.clearStates();
	}
	
	public void open(InputStream inputStream) throws IOException {
		// Building.open replaces the fields only once the file is read, so a refused file leaves
		// the building and the views as they were.
		building.openCompressed(inputStream);
		planCanvas.setBlock(null);
		// The gbXML viewer is reset here directly, whereas in importGbxml refreshGbxml does it.
		gbxmlViewer.setBuilding(building);
		refreshModel();
		undoRedo.clearStates();
	}
	
	public void importGbxml(InputStream inputStream) throws IOException {
		// The importer sets the items and constructions only once the file is read; refreshGbxml
		// then replaces the gbXML and its id map.
		new GbxmlImporter(building).importGbxml(inputStream);
		planCanvas.setBlock(null);
		refreshGbxml();
		refreshModel();
		undoRedo.clearStates();
	}

	public void importObj(InputStream inputStream) throws IOException {
		// Read into a new building first, so a refused file leaves this one as it was.
		var imported = new Building();
		new ObjImporter(imported).importObj(inputStream);
		// Only the item list is carried over from the imported building; refreshGbxml then builds
		// new gbXML from those items.
		building.clear();
		building.setBuildingItems(imported.getBuildingItems());
		planCanvas.setBlock(null);
		refreshGbxml();
		refreshModel();
		undoRedo.clearStates();
	}
	
	public void exportObj(OutputStream outputStream) throws IOException {
		new ObjExporter(building).exportObj(outputStream);
	}

	public void openBackground(InputStream inputStream, double widthM) throws IOException {
		// Only selected Blocks take the image; other selected items are skipped. The file is read
		// once, and each block reads its own copy.
		var image = inputStream.readAllBytes();
		for (var item : getModelSelectedItems()) {
			if (item instanceof Block block) {
				block.setBackgroundImage(new ByteArrayInputStream(image), widthM);
			}
		}
		planCanvas.redraw();
	}
	
	public void clearBackground() {
		for (var item : getModelSelectedItems()) {
			if (item instanceof Block block) {
				block.clearBackgroundImage();
			}
		}
		planCanvas.redraw();
	}
	
	public void save(OutputStream outputStream) throws IOException {
		building.saveCompressed(outputStream);
	}
	
	public void refreshGbxml() {
		// Builds fresh gbXML from the current building and stores it together with the export's id
		// map, replacing any earlier pair.
		var gbxmlExport = new GbxmlExporter().exportGbxml(building);
		var gbxml = XmlUtil.buildXml(gbxmlExport.gbxml());
		building.setGbxml(gbxml);
		building.setItemIdMap(gbxmlExport.itemIdMap());
		gbxmlViewer.setBuilding(building);
	}
	
	public void exportGbxml(OutputStream outputStream) throws IOException {
		// Uses the viewer's text when there is some; refreshGbxml runs only when none is loaded
		// yet.
		String gbxml = gbxmlViewer.getGbxml();
        if (gbxml == null) {
			refreshGbxml();
			gbxml = gbxmlViewer.getGbxml();
		}
		outputStream.write(gbxml.getBytes());
	}

	public void undo() {
		// The selection is captured before undo and reapplied after the rebuild, so items that
		// still exist stay selected.
		var selectedItems = getModelSelectedItems();
		undoRedo.undo();
		refreshModel();
		setModelSelectedItems(selectedItems);
	}
	
	public void redo() {
		var selectedItems = getModelSelectedItems();
		undoRedo.redo();
		refreshModel();
		setModelSelectedItems(selectedItems);
	}

	public void cut() {
		// A focused Text widget uses the normal text clipboard; otherwise the active canvas
		// decides which model is affected.
		Control focusControl = Display.getCurrent().getFocusControl();
		if (focusControl instanceof Text text) {
			text.cut();
		} else if (mainView.isMainCanvasActive()) {
			clipBoard.clear();
			// Only Blocks and Meshes are cut: their copies go to the clipboard and the originals
			// into items for removal. Other selected items stay in the building and are not
			// copied.
			Set<HasLocation> items = new HashSet<>();
			getModelSelectedItems().forEach(item -> {
				if (item instanceof Block block) {
					clipBoard.add(new Block(block));
					items.add(block);
                }
                if (item instanceof Mesh mesh) {
					clipBoard.add(new Mesh(mesh));
					items.add(mesh);
				}
			});
			// Removal goes by the original objects, directly on the building's own list.
			building.getBuildingItems().removeAll(items);
            // Rebuilds the views and saves an undo state after the cut, as the Del key does.
            refreshModel();
        } else if (mainView.isPlanCanvasActive()) {
			planCanvas.cut();
		}
	}

	public void copy() {
		Control focusControl = Display.getCurrent().getFocusControl();
		if (focusControl instanceof Text text) {
			text.copy();
		} else if (mainView.isMainCanvasActive()) {
			clipBoard.clear();
			// Unlike cut, copy clones every selected BuildingItem whatever its type.
			getModelSelectedItems().forEach(item -> clipBoard.add(item.clone()));
		} else if (mainView.isPlanCanvasActive()) {
			planCanvas.copy();
		}
	}

	public void paste() {
		Control focusControl = Display.getCurrent().getFocusControl();
		if (focusControl instanceof Text text) {
			text.paste();
		} else if (mainView.isMainCanvasActive()) {
			deselectAll();
			List<HasLocation> items = new ArrayList<>();
			// Each paste clones the clipboard again, so pasting twice gives two independent sets
			// and the clipboard stays intact. Only items with a location are added; the others are
			// dropped.
			clipBoard.stream().map(BuildingItem::clone).forEach(item -> {
				if (item instanceof HasLocation hasLocation) {
					building.addBuildingItem(item);
					items.add(hasLocation);
				}
			});
			// The pasted items go straight to the move tool to be placed; none of them is
			// selected, because deselectAll ran first.
			selectTool(moveTool);
			moveTool.moveItems(items);
		} else if (mainView.isPlanCanvasActive()) {
			planCanvas.paste();
		}
	}

	public void selectAll() {
		Control focusControl = Display.getCurrent().getFocusControl();
		if (focusControl instanceof Text text) {
			text.selectAll();
		} else if (mainView.isMainCanvasActive()) {
			// Faces are rebuilt first, then the tree and the 3D model each select everything.
			refreshModel();
			buildingTree.selectAll();
			getModel().selectAll();
		} else if (mainView.isPlanCanvasActive()) {
			planCanvas.selectAll();
		}
	}

	public void invertSelection() {
		if (mainView.isMainCanvasActive()) {
			refreshModel();
			// After the model inverts its faces, the new set is read back and sent to the tree and
			// the plan.
			getModel().invertSelection();
			Set<BuildingItem> selected = getModelSelectedItems();
			buildingTree.selectItems(selected);
			planCanvas.selectionUpdated(selected);
		} else if (mainView.isPlanCanvasActive()) {
			planCanvas.invertSelection();
		}
	}

	public void setVisible(boolean visible) {
		// Acts only when the 3D canvas is active; showing or hiding the selected items is followed
		// by a full rebuild.
		if (mainView.isMainCanvasActive()) {
			var selectedItems = getModelSelectedItems();
			selectedItems.forEach(item -> item.setVisible(visible));
			refreshModel();
		}
	}
	
	public void editConstructions() {
		new ConstructionsPopup(building.getConstructionsGbxml()).open();
	}
	
	public void setPerspectiveView() {
		// Each view preset goes to both the main canvas camera and the gbXML viewer camera, and
		// then both views redraw.
		mainCanvas.getCamera().setPerspectiveView();
		gbxmlViewer.getCamera().setPerspectiveView();
		mainCanvas.redraw();
		gbxmlViewer.redraw();
	}
	
	public void setOrthogonalLeft() {
		mainCanvas.getCamera().setOrthogonalLeftView();
		gbxmlViewer.getCamera().setOrthogonalLeftView();
		mainCanvas.redraw();
		gbxmlViewer.redraw();
	}
	
	public void setOrthogonalRight() {
		mainCanvas.getCamera().setOrthogonalRightView();
		gbxmlViewer.getCamera().setOrthogonalRightView();
		mainCanvas.redraw();
		gbxmlViewer.redraw();
	}
	
	public void setOrthogonalPlan() {
		mainCanvas.getCamera().setOrthogonalPlanView();
		gbxmlViewer.getCamera().setOrthogonalPlanView();
		mainCanvas.redraw();
		gbxmlViewer.redraw();
	}
	
	public void setOrthogonalFront() {
		mainCanvas.getCamera().setOrthogonalFrontView();
		gbxmlViewer.getCamera().setOrthogonalFrontView();
		mainCanvas.redraw();
		gbxmlViewer.redraw();
	}
	
	public void setOrthogonalBack() {
		mainCanvas.getCamera().setOrthogonalBackView();
		gbxmlViewer.getCamera().setOrthogonalBackView();
		mainCanvas.redraw();
		gbxmlViewer.redraw();
	}
	
	public void setInteriorWallsVisible(boolean visible) {
		// The flag is passed to the 3D model and the gbXML viewer separately; the plan canvas is
		// not changed.
		getModel().setInteriorWallsVisible(visible);
		mainCanvas.redraw();
		gbxmlViewer.setInteriorWallsVisible(visible);
	}

	public void dispose() {
		// Removes every handler on the shared bus, including those this constructor added, so
		// later events reach none of them.
		eventBus.clear();
	}
	
}

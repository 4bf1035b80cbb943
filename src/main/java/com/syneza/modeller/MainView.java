/*
 * Builds and runs the main SWT window of a building modeller: a toolbar, a tab folder holding a 3D
 * view, a plan view and a gbXML view beside a building tree, and a status bar. create() opens the
 * shell, builds the widgets through refreshAll, then runs the event loop until the shell is
 * disposed. refreshAll disposes and rebuilds every child widget and the MainController. refresh
 * only rebuilds the menu bar and toolbar and re-applies enabled states taken from the selected tab
 * and the login flag. The EventBus, Building and UndoRedo are created once and handed to each new
 * controller, so they outlive every rebuild, while file commands pass streams to the controller
 * and track openedFile for Save and the window title.
 */
package com.syneza.modeller;

import com.syneza.modeller.canvas2d.PlanCanvas;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.help.HelpPopup;
import com.syneza.modeller.model.UndoRedo;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.service.LesService;
import com.syneza.modeller.ui.BuildingTreeAndProperties;
import com.syneza.modeller.ui.GbxmlViewer;
import com.syneza.modeller.ui.LoginPopup;
import com.syneza.modeller.ui.MenuBuilder;
import com.syneza.modeller.ui.MessagePopup;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainView {

    /**
     * Base window title; open and saveAs append " - " and the path, while newFile and import reset
     * the title to this.
     */
    public static final String APPNAME = "gModeller2 2024";

    private static final Logger log = LoggerFactory.getLogger(MainView.class);

    /**
     * Created once and passed to PlanCanvas and to each MainController, so listeners on it outlive
     * refreshAll rebuilds.
     */
    private final EventBus eventBus = new EventBus();
    private Shell shell;
    private MainController mainController;
    
    /**
     * Target of Save. While null, Save falls through to Save As; open and saveAs set it, and
     * newFile and import clear it.
     */
    private File openedFile = null;
    /**
     * Starts as the single default block from createBuilding. Field initializers run top to
     * bottom, so undoRedo below is built on this same instance.
     */
    private Building building = createBuilding();
    
    /**
     * View flags read by refresh and refreshAll, so they keep their values across rebuilds of the
     * widgets.
     */
    private boolean interiorWallsVisible = true;
    
    /**
     * Passed to the BuildingTreeAndProperties and GbxmlViewer constructors, which is why changing
     * them needs a full refreshAll.
     */
    private boolean showBuildingTree = true;
    private boolean showGbxmlTree = true;
    
    private Label statusLabel;
    private BuildingTreeAndProperties buildingTree;
    private JoglCanvas mainCanvas;
    private PlanCanvas planCanvas;
    private GbxmlViewer gbxmlViewer;
    
    /**
     * Last width entered for a background image, offered as the default in the next prompt; null
     * until the first entry.
     */
    private Double defaultBackgroundWidth;

    private CTabFolder tabFolder;
    private CTabItem mainCanvasTabItem;
    private CTabItem planCanvasTabItem;
    private CTabItem gbxmlViewerTabItem;

    private ToolBar toolBar;
    
    /**
     * Depends on building already being set by the initializer above.
     */
    private UndoRedo undoRedo = new UndoRedo(building);

    /**
     * Gates the whole UI: while false, refresh disables the tabs, tree, toolbar and menu bar and
     * starts a login prompt.
     */
    private boolean loggedIn = false;

    /** Create the application window */
	public void create() {
		Display display = new Display();
		// Shell built on the Display created here, the Display that the event loop below pumps.
		shell = new Shell(display);
		shell.setText(APPNAME);
		shell.setSize(1100, 700);
		shell.setLayout(new GridLayout(1, false));

		// The shell opens empty; refreshAll then fills it and ends with shell.layout() so the new
		// children are sized.
		shell.open();
        shell.redraw();

        // First build. Because loggedIn is false, the refresh inside it disables the UI and opens
        // the login prompt.
        refreshAll();
		
		// Handle the main events loop.
		while (!shell.isDisposed()) {
			// The try sits inside the loop, so an exception thrown by any listener dispatched here
			// is logged and shown, and the window keeps running.
			try {
				if (!display.readAndDispatch())	display.sleep();
			} catch (Exception e) {
				log.error("Error in main loop", e);
				new MessagePopup(shell).showErrorMessage("Error", "An unexpected error has occurred:\n" + e);
			}
		}
		
		// Release any resources.
		mainCanvas.dispose();
		// Disposed only after the loop ends, once the shell is gone.
		display.dispose();
	}
	
	/**
	 * Offers a saved remember-me token if one is in preferences, otherwise logs in with the
	 * entered username and password. Both paths end in loginSuccess or displayLoginError.
	 */
	private void login() {
		var lesService = new LesService();
		// Token stored in the user preferences node for this class's package, so it persists
		// between runs for the same OS user.
		var preferences = Preferences.userNodeForPackage(getClass());
		var rememberMeToken = preferences.get("rememberMeToken", null);
		// The popup is told whether a saved token exists; the lambda runs with the user's choices
		// once the dialog returns.
		new LoginPopup(shell).promptForLogin(rememberMeToken != null, loginDialogResult -> {
			// Clearing the remember-me box drops any saved token before either login path runs.
			if (!loginDialogResult.rememberMe()) {
				// If the user doesn't want to remember me, then remove the previous preference
				preferences.remove("rememberMeToken");
			}
			// The token path is used only when a token was saved and the box is still ticked;
			// every other case goes to credentials.
			if (rememberMeToken != null && loginDialogResult.rememberMe()) {
				// If we have a remember me token, then use that to log in
				lesService.loginWithRememberMe(rememberMeToken).thenAccept(result -> loginSuccess())
				.exceptionally(e -> {
					// Any failure of the returned future is reported the same way, with a generic
					// message.
					displayLoginError("Error logging in to LiveEnergy server");
					return null;
				});
			} else {
				// Otherwise use the username and password to log in
				lesService.login(loginDialogResult.username(), loginDialogResult.password()).thenAccept(result -> {
					// A failure can also come back as a normal result whose text starts with
					// "Error:"; that text is shown as is, and any other result is treated as the
					// session id.
					if (result.startsWith("Error:")) {
						displayLoginError(result);
					} else {
						// The session id is used to fetch or clear the remember-me token before
						// the UI is unlocked.
						updateRememberMe(preferences, result, loginDialogResult.rememberMe());
						loginSuccess();
					}
				}).exceptionally(e -> {
					displayLoginError("Error logging in to LiveEnergy server");
					return null;
				});
			}
		});
	}

	/**
	 * With rememberMe, fetches a token for the session and stores it once the future completes;
	 * otherwise asks the service to clear the token for that session.
	 */
	private void updateRememberMe(Preferences preferences, String sessionId, boolean rememberMe) {
		var lesService = new LesService();
		if (rememberMe) {
			lesService.getRememberMeToken(sessionId).thenAccept(token -> 
				preferences.put("rememberMeToken", token)
			);
		} else {
			lesService.clearRememberMeToken(sessionId);
		}
	}

	/**
	 * asyncExec runs the block on the UI thread, which SWT widget access needs, whatever thread
	 * completes the login future.
	 */
	private void loginSuccess() {
		Display.getDefault().asyncExec(() -> {
			loggedIn = true;
			refresh();
		});
	}
	
	private void displayLoginError(String error) {
		// The refresh runs with loggedIn still false, so after the error the login prompt opens
		// again.
		Display.getDefault().asyncExec(() -> {
			new MessagePopup(shell).showErrorMessage("Error", error);
			refresh();
		});
	}
	
    /**
     * Disposes every child of the shell (toolbar, sash and status bar, with all they hold) and the
     * old controller, then builds them again in a fixed order. The flags and the Building survive.
     */
    private void refreshAll() {
    	for (var child : shell.getChildren()) child.dispose();

        // Null only on the first call from create.
        if (mainController != null) mainController.dispose();        

        // The shell's one-column GridLayout stacks children in creation order: toolbar, then sash,
        // then status bar.
        toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL);
        toolBar.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        // SashForm places panes in creation order, so viewsComposite is the first (left-hand) pane
        // and takes the 80 weight, while treeComposite, holding the building tree, is the second
        // pane and takes 20.
        var sash = new SashForm(shell, SWT.HORIZONTAL);
        sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        sash.setLayout(new GridLayout(1, false));
        
        // Built before the views because PlanCanvas takes statusLabel in its constructor.
        var statusBar = new Composite(shell, SWT.NONE);
        statusBar.setLayoutData(new GridData(GridData.FILL, SWT.BOTTOM, true, false));
        statusBar.setLayout(new GridLayout(1, false));
        statusLabel = new Label(statusBar, SWT.NONE);
        statusLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));

        var viewsComposite = new Composite(sash, SWT.BORDER);
        viewsComposite.setLayout(new FillLayout());
        var treeComposite = new Composite(sash, SWT.BORDER);
        treeComposite.setLayout(new FillLayout());

        buildingTree = new BuildingTreeAndProperties(treeComposite, showBuildingTree);
        
        // SashForm needs one weight per child pane, so this call must come after both composites
        // exist.
        sash.setWeights(new int[] {80, 20});
        
        tabFolder = new CTabFolder(viewsComposite, SWT.NONE);
        mainCanvas = new JoglCanvas(tabFolder);
        // All three views are children of tabFolder, which is what lets createTabItem use them as
        // tab contents.
        planCanvas = new PlanCanvas(tabFolder, eventBus, statusLabel);
        gbxmlViewer = new GbxmlViewer(tabFolder, showGbxmlTree);
        
        mainCanvasTabItem = createTabItem(tabFolder, "3D View", mainCanvas);
        planCanvasTabItem = createTabItem(tabFolder, "Plan View", planCanvas.getControl());
        gbxmlViewerTabItem = createTabItem(tabFolder, "gbXML View", gbxmlViewer.getControl());
        // Each rebuild starts on the 3D tab, whichever tab was selected before.
        tabFolder.setSelection(mainCanvasTabItem);
        // Switching tabs calls refresh, so menu and toolbar enabled states follow the active view.
        tabFolder.addSelectionListener(new SelectionAdapter() {
	        @Override 
	        public void widgetSelected(SelectionEvent event) {
	        	refresh();
	        }
        });
        
        // Built after the views, so the getters on this view return the widgets just created.
        mainController = new MainController(eventBus, this, building, undoRedo);

        // Must follow the controller's creation, since refresh calls
        // mainController.setInteriorWallsVisible.
        refresh();

        shell.layout();  // do this last
    }
    
    /**
     * Rebuilds the menu bar and toolbar, pushes the interior-walls flag to the controller and
     * applies the login gate. Tool enablement comes from the isXActive checks on the selected tab.
     */
    private void refresh() {
    	refreshMenuBar();
    	refreshToolbar();
    	mainController.setInteriorWallsVisible(interiorWallsVisible);
    	tabFolder.setEnabled(loggedIn);
    	buildingTree.setEnabled(loggedIn);
    	toolBar.setEnabled(loggedIn);
    	// Guarded in case the shell has no menu bar set.
    	if (shell.getMenuBar() != null) shell.getMenuBar().setEnabled(loggedIn);
    	// Every refresh while logged out opens a new login prompt, including the one after a
    	// failed attempt.
    	if (!loggedIn) login();
    }
    
    /**
     * The control must already be a child of tabFolder for setControl to accept it.
     */
    private static CTabItem createTabItem(CTabFolder tabFolder, String name, Control control) {
    	var tabItem = new CTabItem(tabFolder, SWT.NONE);
        tabItem.setText(name);
        tabItem.setControl(control);
        return tabItem;
    }

    /**
     * Disposes the old items, whose dispose listeners free their images, then recreates all of
     * them. Example on the Plan tab: Select, Move and Line are enabled (not gbXML), Rotate, Scale,
     * Rectangle and Polygon are disabled (3D only), and the window, door and vertex tools are
     * enabled (plan only). On the gbXML tab every tool is disabled.
     */
    private void refreshToolbar() {
    	for (var toolItem : toolBar.getItems()) toolItem.dispose();
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/select.png", "Select (space)", () -> mainController.selectSelectionTool()).setEnabled(!isGbxmlViewerActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/move.png", "Move (m)", () -> mainController.selectMoveTool()).setEnabled(!isGbxmlViewerActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/rotate.png", "Rotate", () -> mainController.selectRotateTool()).setEnabled(isMainCanvasActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/scale.png", "Scale", () -> mainController.selectScaleTool()).setEnabled(isMainCanvasActive());
        addToolbarSeparator(toolBar);
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/line.png", "Line (l)", () -> mainController.selectLineTool()).setEnabled(!isGbxmlViewerActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/rectangle.png", "Rectangle (r)", () -> mainController.selectRectanglePolygonTool()).setEnabled(isMainCanvasActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/polygon.png", "Polygon", () -> mainController.selectPolygonPolygonTool()).setEnabled(isMainCanvasActive());
        addToolbarSeparator(toolBar);
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/addWindow.png", "Add Window", () -> mainController.selectAddWindowTool()).setEnabled(isPlanCanvasActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/addDoor.png", "Add Door", () -> mainController.selectAddDoorTool()).setEnabled(isPlanCanvasActive());
        addToolbarSeparator(toolBar);
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/addVertex.png", "Add/Move Vertex", () -> mainController.selectAddVertexTool()).setEnabled(isPlanCanvasActive());
        addToolbarItem(toolBar, "/com/syneza/modeller/icons/removeVertex.png", "Remove Vertex", () -> mainController.selectRemoveVertexTool()).setEnabled(isPlanCanvasActive());
    }

	/**
	 * Creates a push item with the given tooltip, an image loaded from the classpath, and a
	 * selection listener that runs the callback. The item is returned so the caller can set its
	 * enabled state.
	 */
	private static ToolItem addToolbarItem(ToolBar toolBar, String imagePath, String tooltip, Runnable callback) {
		try (var inputStream = MainView.class.getResourceAsStream(imagePath)) {
			var toolItem = new ToolItem(toolBar, SWT.PUSH);
			toolItem.setToolTipText(tooltip);
			toolItem.setImage(loadImage(imagePath));
			// Each refresh makes new items and images, so an item's image goes with the item.
			toolItem.addDisposeListener(e -> toolItem.getImage().dispose());
			// Any selection of the item runs the callback on the UI thread.
			toolItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					callback.run();					
				}
			});
			return toolItem;
		} catch (IOException e) {
			// IOException is rethrown unchecked; when this runs inside an event, the loop in
			// create logs and shows it.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Decodes the resource with ImageIO, re-encodes it as PNG into memory, and loads that with
	 * SWT's ImageLoader. The caller owns the returned Image and must dispose it, which
	 * addToolbarItem does through its dispose listener.
	 */
	private static Image loadImage(String imagePath) {
		try (var resourceStream = MainView.class.getResourceAsStream(imagePath)) {
			// Load the image with javax.imageio and re-encode it as a PNG before handing it to SWT
			var byteArrayOutputStream = new ByteArrayOutputStream();
			// ImageIO.read throws IllegalArgumentException when the resource stream is null and
			// returns null when no reader fits; either way the result is an unchecked exception,
			// not an IOException.
			BufferedImage bufferedImage = ImageIO.read(resourceStream);
			ImageIO.write(bufferedImage, "png", byteArrayOutputStream);
			var bytes = byteArrayOutputStream.toByteArray();
			try (var inputStream = new ByteArrayInputStream(bytes)) {
				var imageLoader = new ImageLoader();
				var imageDataArray = imageLoader.load(inputStream);
				// Only the first frame is used. Display.getCurrent is non-null only on the UI
				// thread, so this must run there.
				return new Image(Display.getCurrent(), imageDataArray[0]);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
    
	/**
	 * Separators are not returned because nothing sets their state.
	 */
	private static void addToolbarSeparator(ToolBar toolBar) {
		new ToolItem(toolBar, SWT.SEPARATOR);
	}

    private void refreshMenuBar() {
    	// The menu bar is rebuilt on each refresh, so enabled and shown states reflect the current
    	// tab and flags. Each Hide/Show pair gets opposite values of one flag in setShown.
    	// SWT.MOD1 is Ctrl on Windows and Linux and Command on macOS. Undo, Redo and the View menu
    	// stay enabled on every tab.
    	new MenuBuilder(shell)
    		.addMenu("&File")
    			.addMenuItem("&New\tCtrl+N", () -> newFile()).setAccelerator(SWT.MOD1 + 'n')
    			.addMenuItem("&Open...\tCtrl+O", () -> open()).setAccelerator(SWT.MOD1 + 'o')
    			.addMenuItem("Open &Background...", () -> openBackground())
    			.addMenuItem("Clear Background", () -> mainController.clearBackground())
    			.addSeparator()
    			.addMenuItem("&Save\tCtrl+S", () -> save()).setAccelerator(SWT.MOD1 + 's')
    			.addMenuItem("Save &As...\tCtrl+Shift+S", () -> saveAs()).setAccelerator(SWT.MOD1 + SWT.SHIFT + 's')
    			.addSeparator()
    			.addMenuItem("Refresh gbXML", () -> mainController.refreshGbxml())
    			.addMenuItem("Import...", () -> importFile())
    			.addMenuItem("Export...", () -> exportFile())
    			.addSeparator()
    			.addMenuItem("E&xit", () -> shell.dispose())
    		.addMenu("&Edit")
    			.addMenuItem("&Undo\tCtrl+Z", () -> mainController.undo()).setAccelerator(SWT.MOD1 + 'z')
    			.addMenuItem("&Redo\tCtrl+Y", () -> mainController.redo()).setAccelerator(SWT.MOD1 + 'y')
    			.addSeparator()
    			.addMenuItem("Cu&t\tCtrl+X", () -> mainController.cut()).setAccelerator(SWT.MOD1 + 'x').setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("&Copy\tCtrl+C", () -> mainController.copy()).setAccelerator(SWT.MOD1 + 'c').setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("&Paste\tCtrl+V", () -> mainController.paste()).setAccelerator(SWT.MOD1 + 'v').setEnabled(!isGbxmlViewerActive())
    			.addSeparator()
    			.addMenuItem("&Hide", () -> mainController.setVisible(false)).setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("&Show", () -> mainController.setVisible(true)).setEnabled(!isGbxmlViewerActive())
    			.addSeparator()
    			.addMenuItem("&Invert Selection", () -> mainController.invertSelection()).setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("Select &All\tCtrl+A", () -> mainController.selectAll()).setAccelerator(SWT.MOD1 + 'a').setEnabled(!isGbxmlViewerActive())
    		.addMenu("&View")
    			.addMenuItem("Perspective", () -> mainController.setPerspectiveView())
    			.addMenuItem("Orthogonal Left", () -> mainController.setOrthogonalLeft())
    			.addMenuItem("Orthogonal Right", () -> mainController.setOrthogonalRight())
    			.addMenuItem("Orthogonal Plan", () -> mainController.setOrthogonalPlan())
    			.addMenuItem("Orthogonal Front", () -> mainController.setOrthogonalFront())
    			.addMenuItem("Orthogonal Back", () -> mainController.setOrthogonalBack())
    			.addSeparator()
    			.addMenuItem("&Hide Interior Walls", () -> setInteriorWallsVisible(false)).setEnabled(!isPlanCanvasActive()).setShown(interiorWallsVisible)
    			.addMenuItem("&Show Interior Walls", () -> setInteriorWallsVisible(true)).setEnabled(!isPlanCanvasActive()).setShown(!interiorWallsVisible)
    			.addMenuItem("&Hide Gbxml Tree", () -> setShowGbxmlTree(false)).setShown(showGbxmlTree)
    			.addMenuItem("&Show Gbxml Tree", () -> setShowGbxmlTree(true)).setShown(!showGbxmlTree)
    			.addMenuItem("&Hide Building Tree", () -> setShowBuildingTree(false)).setShown(showBuildingTree)
    			.addMenuItem("&Show Building Tree", () -> setShowBuildingTree(true)).setShown(!showBuildingTree)
    		.addMenu("&Insert")
    			.addMenuItem("Line", () -> mainController.selectLineTool()).setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("Measure Line", () -> mainController.selectMeasureLineTool()).setEnabled(isPlanCanvasActive())
    			.addMenuItem("Rectangle", () -> mainController.selectRectanglePolygonTool()).setEnabled(isMainCanvasActive())
    			.addMenuItem("Polygon", () -> mainController.selectPolygonPolygonTool()).setEnabled(isMainCanvasActive())
    			.addMenuItem("Rectangle Block", () -> mainController.selectRectangleBlockTool()).setEnabled(isMainCanvasActive())
    			.addMenuItem("Polygon Block", () -> mainController.selectPolygonBlockTool()).setEnabled(isMainCanvasActive())
    			.addMenuItem("Polygon Prism", () -> mainController.selectPolygonPrismTool()).setEnabled(isMainCanvasActive())
    			.addSeparator()
    			.addMenuItem("Window", () -> mainController.selectAddWindowTool()).setEnabled(isPlanCanvasActive())
    			.addMenuItem("Door", () -> mainController.selectAddDoorTool()).setEnabled(isPlanCanvasActive())
    		.addMenu("&Constructions")
    			.addMenuItem("&Edit Constructions", () -> mainController.editConstructions())
    		.addMenu("&Tools")
    			.addMenuItem("Select", () -> mainController.selectSelectionTool()).setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("Move", () -> mainController.selectMoveTool()).setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("Move Vertex", () -> mainController.selectMoveVertexTool()).setEnabled(isMainCanvasActive())
    			.addMenuItem("Move Face", () -> mainController.selectMoveFaceTool()).setEnabled(isMainCanvasActive())
    			.addMenuItem("Scale", () -> mainController.selectScaleTool()).setEnabled(!isGbxmlViewerActive())
    			.addMenuItem("Rotate", () -> mainController.selectRotateTool()).setEnabled(isMainCanvasActive())
    			.addSeparator()
    			.addMenuItem("Add/Move Vertex", () -> mainController.selectAddVertexTool()).setEnabled(isPlanCanvasActive())
    			.addMenuItem("Remove Vertex", () -> mainController.selectRemoveVertexTool()).setEnabled(isPlanCanvasActive())
    		.addMenu("&Help")
    			.addMenuItem("&Tutorial", () -> new HelpPopup().displayTutorial())
    			.addMenuItem("&About", () -> new HelpPopup().displayAbout(shell));
    }
    
    /**
     * refresh is enough here: the flag goes to the controller and the menu is rebuilt so the other
     * item of the Hide/Show pair appears.
     */
    private void setInteriorWallsVisible(boolean interiorWallsVisible) {
    	this.interiorWallsVisible = interiorWallsVisible;
    	refresh();
	}
	
    /**
     * The tree flag is only read by the BuildingTreeAndProperties constructor, so the whole UI is
     * rebuilt and the tab selection returns to 3D.
     */
    private void setShowBuildingTree(boolean showBuildingTree) {
    	this.showBuildingTree = showBuildingTree;
    	refreshAll();
	}

    /**
     * Same as the building tree: GbxmlViewer takes the flag at construction, so refreshAll is
     * required.
     */
    private void setShowGbxmlTree(boolean showGbxmlTree) {
    	this.showGbxmlTree = showGbxmlTree;
    	refreshAll();
	}

	/** New file. */
    private void newFile() {
    	// The controller resets the model; clearing the path makes the next Save prompt for a
    	// name.
    	mainController.newFile();
    	openedFile = null;
    	shell.setText(APPNAME);
    }

    /** Open file. */
    private void open() {
        var fileDialog = new FileDialog(shell, SWT.OPEN);
        fileDialog.setText("Open");
        fileDialog.setFilterExtensions(new String[] { "*.mod2" });
        // Returns null when the dialog is cancelled.
        var fileName = fileDialog.open();
        if (fileName != null) {
            try (var inputStream = new FileInputStream(fileName)) {
            	mainController.open(inputStream);
            	// The path and title change only after controller.open returns normally, so a
            	// failed open keeps the previous path.
            	openedFile = new File(fileName);
            	shell.setText(APPNAME + " - " + openedFile.getPath());
            } catch (Exception e) {
            	log.error("Error opening file", e);
            	new MessagePopup(shell).showErrorMessage("Error", "Error opening file:\n" + e.getMessage());
            }
        }
    }

    private void openBackground() {
    	// Returns without any message unless at least one selected item is a Block.
    	if (!ListFunctions.any(mainController.getModelSelectedItems(), item -> item instanceof Block)) {
    		return;
    	}
        var fileDialog = new FileDialog(shell, SWT.OPEN);
        fileDialog.setText("Open Background");
        fileDialog.setFilterExtensions(new String[] { "*.png" });
        var fileName = fileDialog.open();
        if (fileName != null) {
        	// Used only to label the width prompt with the building's length units.
        	var units = building.getLengthUnits();
        	var messagePopup = new MessagePopup(shell);
			// The prompt is pre-filled with the last width, or empty the first time since the
			// field starts null.
			messagePopup.promptForDouble("Width", "Image Width (" + units + ")", defaultBackgroundWidth, width -> {
	            try (var inputStream = new FileInputStream(fileName)) {
	            	try {
		            	// Stored before the open, so the width is remembered even if loading the
		            	// background fails.
		            	defaultBackgroundWidth = width;
	            		mainController.openBackground(inputStream, width);
	            	} catch (IOException e) {
	            		// An IOException from openBackground is shown here without logging;
	            		// failures opening the file and other exceptions reach the outer catch,
	            		// which also logs.
	            		new MessagePopup(shell).showErrorMessage("Error", "Error opening file:\n" + e.getMessage());
	            	}
	            } catch (Exception e) {
	            	log.error("Error opening background", e);
	            	new MessagePopup(shell).showErrorMessage("Error", "Error opening file:\n" + e.getMessage());
	            }
			});
		}
    }

    /**
     * With a known path, writes straight to it; otherwise defers to Save As.
     */
    private void save() {
    	if (openedFile != null) {
            try (var outputStream = new FileOutputStream(openedFile)) {
            	mainController.save(outputStream);
            } catch (Exception e) {
            	log.error("Error saving file", e);
            	new MessagePopup(shell).showErrorMessage("Error", "Error saving file:\n" + e.getMessage());
            }    		
    	} else {
    		saveAs();
    	}
    }
    
    /**
     * openedFile and the title are updated only after the controller has written the file without
     * error.
     */
    private void saveAs() {
        var fileDialog = new FileDialog(shell, SWT.SAVE);
        fileDialog.setText("Save");
        fileDialog.setFilterExtensions(new String[] { "*.mod2" });
        var fileName = fileDialog.open();
        if (fileName != null) {
            try (var outputStream = new FileOutputStream(fileName)) {
            	mainController.save(outputStream);
            	openedFile = new File(fileName);
            	shell.setText(APPNAME + " - " + openedFile.getPath());
            } catch (Exception e) {
            	log.error("Error saving file", e);
            	new MessagePopup(shell).showErrorMessage("Error", "Error saving file:\n" + e.getMessage());
            }
        }    	
    }
    
    /** Import File */
    private void importFile() {
        var fileDialog = new FileDialog(shell, SWT.OPEN);
        fileDialog.setText("Import");
        // The first filter, "All Supported", joins both patterns with a semicolon so one entry
        // lists both kinds of file.
        fileDialog.setFilterExtensions(new String[] { "*.xml;*.obj", "*.xml", "*.obj" });
        fileDialog.setFilterNames(new String[] {"All Supported", "gbXML", "Wavefront obj"});
        // Passes the raw dialog result, which is null on cancel.
        importFile(fileDialog.open());
    }

    /** Imports the file named in the Import dialog; a null name means the dialog was cancelled. */
    public void importFile(String fileName) {
        if (fileName != null) {
            try (var inputStream = new FileInputStream(fileName)) {
            	// A name ending in ".obj", in any case, goes to the OBJ importer, and every other
            	// name is read as gbXML.
            	if (fileName.toLowerCase().endsWith(".obj")) {
            		mainController.importObj(inputStream);
            	} else {
            		mainController.importGbxml(inputStream);
            	}
            	// We just imported an existing file, so this is a new file that will require a save as
            	openedFile = null;
            	shell.setText(APPNAME);
            } catch (Exception e) {
            	log.error("Error importing gbxml", e);
            	new MessagePopup(shell).showErrorMessage("Error", "Error importing gbXML:\n" + e.getMessage());
            }
        }
    }
    
    /** Export file */
    private void exportFile() {
        var fileDialog = new FileDialog(shell, SWT.SAVE);
        fileDialog.setText("Save");
        // The filter only narrows the dialog's list; the format is chosen from the typed name's
        // ending, not the filter index.
        fileDialog.setFilterExtensions(new String[] { "*.xml", "*.obj" } );
        fileDialog.setFilterNames(new String[] {"gbXML", "Wavefront obj"});
        exportFile(fileDialog.open());
    }

    /** Exports to the file named in the Export dialog; a null name means the dialog was cancelled. */
    public void exportFile(String fileName) {
        if (fileName != null) {
            // For example, "out.OBJ" is written by exportObj and "out.txt" by exportGbxml.
            try (var outputStream = new FileOutputStream(fileName)) {
            	// Same routing as import; exporting never changes openedFile or the title.
            	if (fileName.toLowerCase().endsWith(".obj")) {
            		mainController.exportObj(outputStream);
            	} else {
            		mainController.exportGbxml(outputStream);
            	}
            } catch (Exception e) {
            	log.error("Error exporting file", e);
            	new MessagePopup(shell).showErrorMessage("Error", "Error exporting gbXML:\n" + e.getMessage());
            }
        }    	
    }

    /**
     * Static so it can be used in the field initializer before any instance state exists.
     */
    private static Building createBuilding() {
    	var building = new Building();
    	building.setBuildingItems(createBlocks());
    	return building;
    }
    
    /**
     * One block at the origin, 2.4 high, with a 10 by 10 square footprint whose corners run
     * counterclockwise with y up.
     */
    private static List<Block> createBlocks() {
    	List<Block> blocks = new ArrayList<Block>();
    	var block = new Block();
    	block.setLocation(new Vector3d(0, 0, 0));
    	block.setHeight(2.4);
    	block.setPoints(List.of(new Vector2d(0, 0), new Vector2d(10, 0), new Vector2d(10, 10), new Vector2d(0, 10)));
    	blocks.add(block);
    	return blocks;
	}
        
    /**
     * These getters return the widgets from the latest refreshAll; a reference held from before a
     * rebuild points to a disposed widget.
     */
    public JoglCanvas getMainCanvas() {
    	return mainCanvas;
    }
    
	public PlanCanvas getPlanCanvas() {
		return planCanvas;
	}
	
	public GbxmlViewer getGbxmlViewer() {
		return gbxmlViewer;
	}

	public BuildingTreeAndProperties getBuildingTree() {
		return buildingTree;
	}

	public Label getStatusLabel() {
		return statusLabel;
	}

	public boolean isMainCanvasActive() {
		// Compares by identity with the tab items from the latest build. After create, one tab is
		// always selected, so exactly one of these three checks is true.
		return tabFolder.getSelection() == mainCanvasTabItem;
	}
	public boolean isPlanCanvasActive() {
		return tabFolder.getSelection() == planCanvasTabItem;
	}
	public boolean isGbxmlViewerActive() {
		return tabFolder.getSelection() == gbxmlViewerTabItem;
	}
}

package com.syneza.modeller.canvas2d;

import com.syneza.modeller.EventBus;
import com.syneza.modeller.model.building.Block;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.MeasureLine;
import com.syneza.modeller.model.building.Opening;
import com.syneza.modeller.model.building.Vertex2d;
import com.syneza.modeller.model.building.Wall;
import com.syneza.modeller.tool2d.AddOpeningTool;
import com.syneza.modeller.tool2d.CameraTool;
import com.syneza.modeller.tool2d.LineTool;
import com.syneza.modeller.tool2d.MeasureLineTool;
import com.syneza.modeller.tool2d.MoveTool;
import com.syneza.modeller.tool2d.SelectionTool;
import com.syneza.modeller.tool2d.Tool2d;
import com.syneza.modeller.tool2d.VertexTool;
import com.syneza.modeller.ui.BuildingItemContextMenu;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Interactive 2D plan view of one block of a building. World coordinates are y-up with the origin
 * at the centre of the client area, and screen coordinates are y-down. Tools receive the input
 * events and draw on top of the plan.
 */
public class PlanCanvas {

    // UI widgets
    private final Composite composite;
    private final EventBus eventBus;
    private final Label statusLabel;

    // Run whenever the selection is set
    private final List<Runnable> selectionListeners = new ArrayList<>();


    // The model the user will be using
    private Building building;
    private Block block;

    // Tools
    private final SelectionTool selectionTool = new SelectionTool(this);
    /**
     * The camera tool is in every active tool list, so panning and zooming work whatever tool the
     * user picks.
     */
    private final CameraTool cameraTool = new CameraTool(this);
    private final LineTool lineTool = new LineTool(this);
    private final MeasureLineTool measureLineTool = new MeasureLineTool(this);
    private final MoveTool moveTool = new MoveTool(this);
    private final VertexTool addVertexTool = new VertexTool(this, true);
    private final VertexTool removeVertexTool = new VertexTool(this, false);
    private final AddOpeningTool addWindowTool = new AddOpeningTool(this, Opening.OpeningType.WINDOW);
    private final AddOpeningTool addDoorTool = new AddOpeningTool(this, Opening.OpeningType.DOOR);

    // Start with selection tool active
    private List<Tool2d> activeTools = List.of(cameraTool, selectionTool);

    private Set<BuildingItem> selection = new HashSet<>();
    /**
     * Holds clones, so later edits to the originals never change what gets pasted.
     */
    private Set<BuildingItem> clipBoard = new HashSet<>();

    // Zoom
    private double scale = 10.;
    // Pan
    private int offsetX = 0;
    private int offsetY = 0;

    public PlanCanvas(final Composite parent, final EventBus eventBus, final Label statusLabel) {
        // Double buffering stops the full-canvas clear in drawGrid from flickering on each
        // repaint.
        composite = new Composite(parent, SWT.DOUBLE_BUFFERED);
        this.eventBus = eventBus;
        this.statusLabel = statusLabel;

        composite.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(final PaintEvent event) {
                // The paint order matters, because later steps draw over earlier ones: grid, then
                // background image, then block, then tool overlays.
                final GC gc = event.gc;

                // Repaint background
                drawGrid(gc);

                // Draw the background image, if it exists
                drawBackgroundImage(gc);

                // Walls and openings
                drawBlock(gc);

                // Active tools
                activeTools.forEach(tool -> tool.draw(gc));
            }
        });

        composite.addMenuDetectListener(event -> {
            // The menu gets the current block along with the selected items, because getSelection
            // adds it.
            final Set<BuildingItem> items = getSelection();
            final BuildingItemContextMenu buildingItemContextMenu = new BuildingItemContextMenu(building);
            // Any change made through the menu is announced as a model change.
            buildingItemContextMenu.showContextMenu(composite, items, () -> fireModelChangedEvent());
        });

        addKeyHandler();
        addMouseHandler();
    }

    private void addKeyHandler() {
        composite.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(final KeyEvent e) {
                // Shortcuts match only the lower-case characters. Keys handled here are never
                // forwarded to the tools.
                if (e.keyCode == SWT.SPACE || e.keyCode == SWT.ESC) {
                    // Return to select tool
                    selectTool(selectionTool);
                } else if (e.character == 'l') {
                    selectTool(lineTool);
                } else if (e.character == 'm') {
                    selectTool(moveTool);
                } else if (e.character == 'a') {
                    selectTool(addVertexTool);
                } else if (e.character == 'r') {
                    selectTool(removeVertexTool);
                } else if (e.keyCode == SWT.DEL) {
                    deleteSelection();
                    // Delete fires a model change even when no block is set and nothing was
                    // removed.
                    fireModelChangedEvent();
                } else {
                    // Tools should handle the event
                    activeTools.forEach(tool -> tool.keyPressed(e));
                }
            }
        });
    }

    public void selectLineTool() {
        selectTool(lineTool);
    }

    public void selectMeasureLineTool() {
        selectTool(measureLineTool);
    }

    public void selectAddVertexTool() {
        selectTool(addVertexTool);
    }

    public void selectRemoveVertexTool() {
        selectTool(removeVertexTool);
    }

    public void selectSelectionTool() {
        selectTool(selectionTool);
    }

    public void selectMoveTool() {
        selectTool(moveTool);
    }

    public void selectAddWindowTool() {
        selectTool(addWindowTool);
    }

    public void selectAddDoorTool() {
        selectTool(addDoorTool);
    }

    /**
     * Every active tool, including the camera, is cancelled before the switch. This drops any
     * half-finished operation.
     */
    private void selectTool(final Tool2d tool) {
        activeTools.forEach(Tool2d::cancel);

        // Add the camera tool as well - so the user can always move,
        // and do what they want
        activeTools = List.of(cameraTool, tool);
    }

    /**
     * Only interior walls and measure lines are removed. Exterior walls and openings stay in the
     * block, but they still leave the selection. Without a block, the selection is kept.
     */
    private void deleteSelection() {
        if (block != null) {
            block.getInteriorWalls().removeAll(selection);
            block.getMeasureLines().removeAll(selection);
            // Runs after the removal, so the remaining walls can be tidied.
            block.removeCollinear();
            selection.clear();
            redraw();
        }
    }

    public void redraw() {
        composite.redraw();
    }

    private void addMouseHandler() {
        class Listener implements MouseListener, MouseMoveListener, MouseWheelListener {

            private boolean dragging = false;

            private int prevX;
            private int prevY;

            @Override
            public void mouseMove(final MouseEvent e) {
                // Drag events go to the tools before the move event for the same mouse position.
                if (dragging) {
                    activeTools.forEach(tool -> tool.mouseDragged(e));
                    prevX = e.x;
                    prevY = e.y;
                }

                activeTools.forEach(tool -> tool.mouseMoved(e));
            }

            @Override
            public void mouseScrolled(final MouseEvent e) {
                activeTools.forEach(tool -> tool.mouseWheel(e));
            }

            @Override
            public void mouseDoubleClick(final MouseEvent e) {
                activeTools.forEach(tool -> tool.mouseDoubleClick(e));
            }

            @Override
            public void mouseDown(final MouseEvent e) {
                // Stays true from mouseDown until mouseUp, so every move in between also counts as
                // a drag.
                dragging = true;

                activeTools.forEach(tool -> tool.mousePressed(e));
                // Important - make sure the canvas gets focus so it can do
                // things with the keyboard
                composite.setFocus();
            }

            @Override
            public void mouseUp(final MouseEvent e) {
                dragging = false;

                activeTools.forEach(tool -> tool.mouseReleased(e));
            }
        }

        final Listener mouseListener = new Listener();

        composite.addMouseListener(mouseListener);
        composite.addMouseMoveListener(mouseListener);
        composite.addMouseWheelListener(mouseListener);
    }

    public void setBlock(final Block block) {
        this.block = block;
    }

    private void drawGrid(final GC gc) {
        // Clear the canvas
        gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gc.fillRectangle(0, 0, composite.getClientArea().width, composite.getClientArea().height);

        final int width = composite.getClientArea().width;
        final int height = composite.getClientArea().height;

        // Skip grid sizes that would be less than 10 pixels apart
        gc.setLineWidth(1);
        for (final double gridSize : List.of(0.1, 1., 10., 100., 1000.)) {
            // Each grid size is drawn only if its lines would be at least 10 px apart. At scale
            // 10, the 0.1 spacing is 1 px and is skipped, while 1 gives 10 px and is drawn.
            if (gridSize * scale < 10) {
                continue;
            }

            // Calculate the start X and start Y of our grid
            gc.setForeground(new Color(230, 230, 230));

            // Snaps the left edge toward zero onto a multiple of gridSize. Java's % keeps the
            // sign, so a left edge of -3.7 with gridSize 1 gives -3.0. A left edge of 3.7 gives
            // 3.0, just off screen.
            final double x0 = inverseTx(0) - (inverseTx(0) % gridSize);

            double x = x0;
            while (x <= inverseTx(width)) {
                gc.drawLine(tx(x), 0, tx(x), height);
                x = x + gridSize;
            }

            // The top edge is the largest world y, so this loop steps downward.
            final double y0 = inverseTy(0) - (inverseTy(0) % gridSize);

            double y = y0;
            while (y >= inverseTy(height)) {
                gc.drawLine(0, ty(y), width, ty(y));
                y = y - gridSize;
            }
            // The first size that is drawn uses 1 px lines, and every coarser size after it uses 2
            // px.
            gc.setLineWidth(2);
        }

        // Axes: positive side drawn thicker
        gc.setForeground(new Color(170, 110, 110));
        gc.setLineWidth(1);
        // The negative x half is thin and the positive half thick. Screen y is flipped, so the
        // thick part of the y axis runs from the origin up to the top.
        gc.drawLine(0, ty(0), tx(0), ty(0));
        gc.setLineWidth(2);
        gc.drawLine(tx(0), ty(0), width, ty(0));

        gc.setForeground(new Color(110, 170, 110));
        gc.setLineWidth(2);
        gc.drawLine(tx(0), 0, tx(0), ty(0));
        gc.setLineWidth(1);
        gc.drawLine(tx(0), ty(0), tx(0), height);
    }

    private void drawBlock(final GC gc) {
        if (block == null) {
            return;
        }

        drawWalls(gc, block.getExteriorWalls(), true);
        drawWalls(gc, block.getInteriorWalls(), false);

        drawOpenings(gc, block.getExteriorWalls());
        drawOpenings(gc, block.getInteriorWalls());

        drawMeasureLines(gc, block.getMeasureLines());
    }

    private void drawBackgroundImage(final GC gc) {
        if (block == null) {
            return;
        }

        final ImageData backgroundImageData = block.getBackgroundImageData();
        final double backgroundImageWidthM = block.getBackgroundImageWidthM();

        if (backgroundImageData == null) {
            return;
        }

        // Draw the image semi-transparent
        final Image image = new Image(gc.getDevice(), backgroundImageData);

        // 50 out of 255 keeps the image faint under the walls.
        gc.setAlpha(50);

        // Metres per image pixel
        final double imageScale = backgroundImageWidthM / backgroundImageData.width;

        final int targetImageWidth = (int) (backgroundImageData.width * scale * imageScale);
        final int targetImageHeight = (int) (backgroundImageData.height * scale * imageScale);

        // The destination's top-left corner is placed at the image's height above the origin, so
        // the image's bottom-left corner sits at world (0, 0).
        gc.drawImage(image, 0, 0, backgroundImageData.width, backgroundImageData.height, tx(0), ty(backgroundImageData.height * imageScale), targetImageWidth, targetImageHeight);
        image.dispose();

        // Alpha is reset, otherwise the walls drawn after this would also be faint.
        gc.setAlpha(255);

        // This should undo any transforms
        gc.setTransform(null);
    }

    private void drawWalls(final GC gc, final List<Wall> walls, final boolean isExterior) {
        walls.forEach(wall -> {
            gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setLineWidth(isExterior ? 2 : 1);
            // If this wall is selected - draw it highlighted red
            if (selection.contains(wall)) {
                gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_RED));
            } else {
                gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            }
            gc.drawLine(tx(wall.getStartPosition().getX()), ty(wall.getStartPosition().getY()), tx(wall.getEndPosition().getX()), ty(wall.getEndPosition().getY()));
            gc.setLineWidth(1);
            // Draw the ends of the wall - allows for good spots for the
            // add vertex and delete vertex tools
            gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            // 3x3 squares centred on each end vertex. They are filled with the background colour,
            // which is black here.
            gc.fillRectangle(tx(wall.getStartPosition().getX()) - 1, ty(wall.getStartPosition().getY()) - 1, 3, 3);
            gc.fillRectangle(tx(wall.getEndPosition().getX()) - 1, ty(wall.getEndPosition().getY()) - 1, 3, 3);
        });
    }

    private void drawMeasureLines(final GC gc, final List<MeasureLine> measureLines) {
        measureLines.forEach(measureLine -> {

            gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
            // If this measure line is selected - draw it highlighted red
            if (selection.contains(measureLine)) {
                gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_RED));
            } else {
                gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            }
            // Main line
            gc.drawLine(tx(measureLine.getStartPosition().getX()), ty(measureLine.getStartPosition().getY()), tx(measureLine.getEndPosition().getX()), ty(measureLine.getEndPosition().getY()));
            // Length and unit in the middle
            final double len = measureLine.getEndPosition().subtract(measureLine.getStartPosition()).length();
            final Vector2d middle = measureLine.getStartPosition().add(measureLine.getEndPosition()).multiply(0.5);
            // Needs the building to be set whenever the block has measure lines.
            gc.drawText(String.format("%.3f%s", len, building.getLengthUnits()), tx(middle.getX()), ty(middle.getY()), true);
            // Stop lines (perpendicular in screen space, where y is flipped)
            final Vector2d unit = measureLine.getEndPosition().subtract(measureLine.getStartPosition()).normalize();
            // For a world direction (ux, uy), the screen direction is (ux, -uy), and (uy, ux) is
            // perpendicular to that. The result is scaled to 5 px, so each stop line is 10 px
            // long.
            final Vector2d normal = new Vector2d(unit.getY(), unit.getX()).normalize().multiply(5);
            gc.drawLine(tx(measureLine.getStartPosition().getX()) - (int) normal.getX(), ty(measureLine.getStartPosition().getY()) - (int) normal.getY(), tx(measureLine.getStartPosition().getX()) + (int) normal.getX(), ty(measureLine.getStartPosition().getY()) + (int) normal.getY());
            gc.drawLine(tx(measureLine.getEndPosition().getX()) - (int) normal.getX(), ty(measureLine.getEndPosition().getY()) - (int) normal.getY(), tx(measureLine.getEndPosition().getX()) + (int) normal.getX(), ty(measureLine.getEndPosition().getY()) + (int) normal.getY());
        });
    }

    private void drawOpenings(final GC gc, final List<Wall> walls) {
        walls.forEach(wall -> {
            // For each opening in this wall
            wall.getOpenings().forEach(opening -> {
                drawOpening(gc, wall, opening);
            });
        });
    }

    private void drawOpening(final GC gc, final Wall wall, final Opening opening) {
        // Work out where we want to draw the opening
        final Vector2d wallVector = wall.getEndPosition().subtract(wall.getStartPosition());
        // The opening position is a fraction along the wall: 0 is the start, 1 is the end, and 0.5
        // is the middle.
        final Vector2d openingMiddle = wall.getStartPosition().add(wallVector.multiply(opening.getPosition()));
        // The width is in world units and is centred on openingMiddle.
        final Vector2d openingStart = openingMiddle.subtract(wallVector.normalize().multiply(opening.getWidth() / 2.0));
        final Vector2d openingEnd = openingMiddle.add(wallVector.normalize().multiply(opening.getWidth() / 2.0));
        // Cross the wall vector with the up vector to get a vector at right angles
        final Vector2d norm = new Vector2d(new Vector3d(wallVector.normalize()).cross(new Vector3d(0, 0, 1)));

        // Offsetting by 0.05 on each side makes the drawn opening 0.1 world units thick, whatever
        // the wall's length.
        final Vector2d outerStart = openingStart.add(norm.multiply(0.05));
        final Vector2d outerEnd = openingEnd.add(norm.multiply(0.05));
        final Vector2d innerStart = openingStart.subtract(norm.multiply(0.05));
        final Vector2d innerEnd = openingEnd.subtract(norm.multiply(0.05));

        // Draw a little rectangle for the opening
        // Windows are drawn hollow, doors filled
        if (selection.contains(opening)) {
            gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_RED));
            gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_RED));
        } else if (opening.getType() == Opening.OpeningType.WINDOW) {
            gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        } else { // Door
            gc.setForeground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        }
        gc.setLineWidth(2);
        final int[] points = new int[]{tx(outerStart.getX()), ty(outerStart.getY()), tx(outerEnd.getX()), ty(outerEnd.getY()), tx(innerEnd.getX()), ty(innerEnd.getY()), tx(innerStart.getX()), ty(innerStart.getY())};
        // The fill goes first, so the outline stays visible on top of it.
        gc.fillPolygon(points);
        gc.drawPolygon(points);
        gc.setLineWidth(1);
    }


    // Transform to screen coords
    public int tx(final double worldX) {
        // Example: client width 800, scale 10 and offsetX 0 put world x 2.5 at 400 + 25 = 425. The
        // result is truncated to int.
        return (int) ((composite.getClientArea().width / 2) + (worldX * scale)) + offsetX;
    }

    public int ty(final double worldY) {
        // Screen y grows downward, so world y is subtracted. Example: height 600, scale 10 and
        // world y 2 give 300 - 20 = 280.
        return (int) ((composite.getClientArea().height / 2) - (worldY * scale)) + offsetY;
    }

    // Transform to model coords
    public double inverseTx(final int screenX) {
        // The exact inverse of tx apart from its int truncation. Example: 425 maps back to (425 -
        // 400) / 10 = 2.5.
        return (screenX - (composite.getClientArea().width / 2) - offsetX) / scale;
    }

    public double inverseTy(final int screenY) {
        return -((screenY - (composite.getClientArea().height / 2) - offsetY) / scale);
    }

    // Zoom will either zoom in or zoom out, keeping x,y still
    // a high value means zoom in
    public void zoom(final int levels, final int x, final int y) {
        final double factor = 1.1;
        // Each level multiplies the scale by 1.1, and negative levels divide by it. From scale 10,
        // one level gives 11 and two give 12.1.
        final double newScale = scale * Math.pow(factor, levels);
        // Limit the values allowed to some sane range
        if (newScale <= 0.01 || newScale >= 1000) {
            return;
        }

        // Work out the world coords of x,y, apply the new scale, then
        // shift the offsets so that point lands back on x,y on screen
        final double wx = inverseTx(x);
        final double wy = inverseTy(y);
        // Apply the new scale
        scale = newScale;

        // The offsets are corrected so the world point under (x, y) stays under the cursor.
        // Because of int truncation, it can land a pixel off.
        offsetX -= tx(wx) - x; // Should now be the original x=x
        offsetY -= ty(wy) - y; // Should now be the original y=y

        composite.redraw();
    }

    public void pan(final int dx, final int dy) {
        offsetX += dx;
        offsetY += dy;
        composite.redraw();
    }

    public Block getBlock() {
        return block;
    }


    public double getScale() {
        return scale;
    }

    public void setStatusLabel(final String label) {
        statusLabel.setText(label);
    }

    /**
     * Returns the current selection (including the current block)
     */
    public Set<BuildingItem> getSelection() {
        // Returns a copy, so callers cannot change the internal selection through it.
        final Set<BuildingItem> selectionWithBlock = new HashSet<>(selection);
        if (block != null) {
            selectionWithBlock.add(block);
        }
        return selectionWithBlock;
    }

    public void setSelection(final Set<BuildingItem> selection) {
        // The set is copied, so later changes to the caller's set do not affect this view.
        this.selection = new HashSet<BuildingItem>(selection);

        refreshSelectionStatus();

        // Notify the selection listeners
        selectionListeners.forEach(Runnable::run);
    }

    private void refreshSelectionStatus() {

        if (selection.isEmpty()) {
            setStatusLabel("");
        } else {
            // Total length of the selected walls
            final double totalLength = ListFunctions.sum(ListFunctions.map(selection, item -> {
                if (item instanceof Wall) {
                    final Wall wall = (Wall) item;
                    return wall.getEndPosition().subtract(wall.getStartPosition()).length();
                }
                return 0;
            }));

            // The building must be set whenever the selection is not empty.
            setStatusLabel(String.format("%.3f%s", totalLength, building.getLengthUnits()));
        }
    }

    public void fireModelChangedEvent() {
        eventBus.fireModelChanged();
    }

    public Control getControl() {
        return composite;
    }

    // Lets another view's selection update ours
    public void selectionUpdated(final Set<? extends Object> selectedItems) {
        // Firstly copy what the items selected are
        selection.clear();

        for (final Object o : selectedItems) {
            if (o instanceof BuildingItem) {
                // Anything that is not a BuildingItem is dropped. A selected block is kept in the
                // selection as well.
                selection.add((BuildingItem) o);
            }
        }

        // If a block has been selected, make that one the one we work on
        final Block block = (Block) ListFunctions.find(selectedItems, (o) -> {
            return o instanceof Block;
        });

        if (block == null) {
            // We don't want to lose our block, as it will hide the work,
            // unless it is no longer in the building
            if (!buildingContainsBlock(this.block)) {
                setBlock(null);
            }
        } else {
            // No selection listeners run here, so an update arriving from another view does not
            // echo back to it.
            setBlock(block);
        }

        redraw();
    }

    private boolean buildingContainsBlock(final Block block) {
        // If the model is null (sometimes is), then test will be false
        return building != null && building.getAllBuildingItems().contains(block);
    }


    public void addSelectionListener(final Runnable listener) {
        selectionListeners.add(listener);
    }

    public Building getBuilding() {
        return building;
    }

    public void setBuilding(final Building building) {
        this.building = building;

        // If I had selected a block, it could well have changed in the new model
        // So I need to check that out, laboriously
        if (block != null) {
            // The new model holds different instances, so the block is found again by id. If
            // several blocks match, the last one wins.
            for (final BuildingItem item : building.getAllBuildingItems()) {
                if (item instanceof Block) {
                    final Block blockInThisBuilding = (Block) item;
                    if (block.getId() == blockInThisBuilding.getId()) {
                        block = blockInThisBuilding;
                    }
                }
            }
        }

        // The building must not be null. A block with no match in the new model is dropped here.
        if (!building.getAllBuildingItems().contains(block)) {
            block = null;
        }

        redraw();
    }

    public void cut() {
        // Nothing to do without a block
        if (block == null) {
            return;
        }

        clipBoard.clear();
        // Working on set copies means the lists set back below keep no original order and no
        // duplicates.
        final Set<Wall> newWalls = new HashSet<>(block.getInteriorWalls());
        final Set<MeasureLine> newMeasureLines = new HashSet<>(block.getMeasureLines());

        selection.forEach(item -> {
            // Only interior walls of this block are cut; copies go on the clip board

            if (item instanceof Wall) {
                // A wall is cut only if it is an interior wall of this block. Measure lines are
                // cloned whatever block they came from.
                if (newWalls.contains(item)) {
                    final Wall clone = new Wall((Wall) item);
                    clipBoard.add(clone);
                    newWalls.remove(item);
                }
            }
            if (item instanceof MeasureLine) {
                final MeasureLine clone = new MeasureLine((MeasureLine) item);
                clipBoard.add(clone);
                newMeasureLines.remove(item);
            }
        });

        // Update the model
        block.setInteriorWalls(new ArrayList<>(newWalls));
        block.setMeasureLines(new ArrayList<>(newMeasureLines));

        fireModelChangedEvent();
    }

    public void copy() {
        // Nothing to do without a block
        if (block == null) {
            return;
        }

        clipBoard.clear();
        final Set<Wall> newWalls = new HashSet<>(block.getInteriorWalls());

        selection.forEach(item -> {
            // Only interior walls of this block are copied onto the clip board

            if (item instanceof Wall) {
                // Nothing in the block changes and no event is fired. Only the clipboard is
                // replaced.
                if (newWalls.contains(item)) {
                    final Wall clone = new Wall((Wall) item);
                    clipBoard.add(clone);
                }
            }
            if (item instanceof MeasureLine) {
                final MeasureLine clone = new MeasureLine((MeasureLine) item);
                clipBoard.add(clone);
            }
        });

    }

    public void paste() {
        // Nothing to do without a block
        if (block == null) {
            return;
        }

        // Make a copy of each of the items, so they paste again
        selection.clear();

        // Each paste clones again, so pasting twice gives independent items. Both copies are
        // offset by (1, 1) from the same clipboard item and land on the same spot.
        clipBoard.forEach(item -> {
            if (item instanceof Wall) {
                final Wall clone = new Wall((Wall) item);
                // Offset the copy
                clone.setStartVertex(new Vertex2d(((Wall) item).getStartPosition().add(new Vector2d(1, 1))));
                clone.setEndVertex(new Vertex2d(((Wall) item).getEndPosition().add(new Vector2d(1, 1))));
                block.getInteriorWalls().add(clone);
                selection.add(clone);
            }
            if (item instanceof MeasureLine) {
                final MeasureLine clone = new MeasureLine((MeasureLine) item);
                // Offset the copy
                clone.setStartVertex(new Vertex2d(((MeasureLine) item).getStartPosition().add(new Vector2d(1, 1))));
                clone.setEndVertex(new Vertex2d(((MeasureLine) item).getEndPosition().add(new Vector2d(1, 1))));
                block.getMeasureLines().add(clone);
                selection.add(clone);
            }
        });

        // The new items become the selection and are picked up by the move tool straight away. No
        // model change event is fired here.
        selectTool(moveTool);
        moveTool.startMovingSelection();

        redraw();
    }

    /**
     * As in cut, copy and paste, nothing is done without a block. Exterior walls and their
     * openings are never included.
     */
    public void selectAll() {
        // Nothing to do without a block
        if (block == null) {
            return;
        }
        selection.clear();
        block.getInteriorWalls().forEach(wall -> {
            selection.add(wall);
            selection.addAll(wall.getOpenings());
        });
        selection.addAll(block.getMeasureLines());
        redraw();
    }

    public void invertSelection() {
        final HashSet<BuildingItem> previousSelection = new HashSet<>(selection);
        selectAll();
        // Items that selectAll never picks, such as exterior walls, drop out of an inverted
        // selection.
        selection.removeAll(previousSelection);
        redraw();
    }


}

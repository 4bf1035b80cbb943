/*
 * Lets the user scale the selected building items that have a location uniformly, either by
 * dragging a corner of their joint axis-aligned bounding box or by typing a factor into a
 * ScalarPopup. When no drag is under way, each mouse move tests all eight box corners against the
 * cursor and remembers the one under it. A first left click grabs that corner. Later moves project
 * the cursor onto the diagonal through the opposite corner to preview a new box. A second click
 * builds a scale matrix pivoting on the opposite corner and applies it to each item. cancel then
 * resets the drag state and recomputes the box from the changed geometry.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.HasLocation;
import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Matrix4d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.jogamp.opengl.GL3;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public class ScaleTool implements Tool3d {
	private final MainController mainController;
	private final JoglCanvas mainCanvas;
	private final Model model;
	private final ScalarPopup scalePopup;
	private Vector3d screenPoint;
	/**
	 * Box around the external faces of the current selection, rebuilt by refreshBoundingBox. Every
	 * corner lookup reads it, and it is never reassigned during a drag.
	 */
	private BoundingBox3d boundingBoxStart;
	/**
	 * Preview box spanned by the opposite corner and dragEnd; it is drawn only while dragging.
	 */
	private BoundingBox3d boundingBoxEnd;
	/**
	 * Corner under the cursor, or the grabbed corner while dragging; null when no corner lies
	 * within 10 pixels.
	 */
	private Vector3d dragStart;
	private Vector3d dragEnd;
	private boolean dragging;
	/**
	 * Each flag picks the minimum (true) or maximum (false) coordinate of the grabbed corner on
	 * its axis. Negating all three gives the diagonally opposite corner, which is the fixed pivot.
	 */
	private boolean dragSideX;
	private boolean dragSideY;
	private boolean dragSideZ;

	public ScaleTool(MainController mainController) {
		this.mainController = mainController;
		mainCanvas = mainController.getMainCanvas();
		model = mainController.getModel();
		scalePopup = new ScalarPopup(mainCanvas);
		// A typed factor reuses the side flags from the last hover or drag. Before any hover they
		// are all false, so the pivot is the minimum corner.
		scalePopup.addTextEnteredCallback((scale, endPoint) -> {
			scale(scale);
			cancel();
		});
		refreshBoundingBox();
	}

	public void refreshSelection() {
		refreshBoundingBox();
	}

	/**
	 * Collects every vertex of every external face of the selected items and keeps the per-axis
	 * minimum and maximum, then redraws so the handles follow the new box.
	 */
	private void refreshBoundingBox() {
		Set<BuildingItem> buildingItems = getSelectedBuildingItems();
		double minX = Double.POSITIVE_INFINITY;
		double minY = Double.POSITIVE_INFINITY;
		double minZ = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY;
		double maxY = Double.NEGATIVE_INFINITY;
		double maxZ = Double.NEGATIVE_INFINITY;
		// With nothing selected the loop never runs, and the box keeps inverted infinite bounds
		// (minimum +∞, maximum −∞).
		for (BuildingItem buildingItem : buildingItems) {
			var faces = buildingItem.generateExternalFaces();
			for (Face face : faces) {
				for (Vector3d point : face.getPoints()) {
					minX = Math.min(minX, point.getX());
					minY = Math.min(minY, point.getY());
					minZ = Math.min(minZ, point.getZ());
					maxX = Math.max(maxX, point.getX());
					maxY = Math.max(maxY, point.getY());
					maxZ = Math.max(maxZ, point.getZ());
				}
			}
		}
		boundingBoxStart = new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
		mainCanvas.redraw();
	}

	private Set<BuildingItem> getSelectedBuildingItems() {
		// A linked set drops items reached through more than one selected entry, so scaling never
		// transforms the same item twice.
		Set<BuildingItem> buildingItems = new LinkedHashSet<>();
		for (Selectable item : model.getSelectedItems()) {
			for (Object data : item.getData()) {
				if (data instanceof BuildingItem buildingItem) {
					if (buildingItem instanceof HasLocation) {
						buildingItems.add(buildingItem);
					}
				}
			}
		}
		return buildingItems;
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		if (dragging) {
			Vector3d dragOpposite = getBoundingBoxPoint(!dragSideX, !dragSideY, !dragSideZ);
			// The drag plane contains the box diagonal and is spanned with the corner that shares
			// the opposite corner's x and y but the grabbed corner's z, so it stands vertical
			// along the diagonal.
			Vector3d normal = getBoundingBoxPoint(!dragSideX, !dragSideY, dragSideZ).subtract(dragStart).cross(dragOpposite.subtract(dragStart)).normalize();
			// A normalized vector this short means the cross product had no usable direction, as
			// for a box with no height where both spanning vectors coincide. The plane then falls
			// back to horizontal.
			if (normal.length() < 0.5d) {
				normal = new Vector3d(0d, 0d, 1d);
			}
			Vector3d planePoint = mainCanvas.getPointOnPlane(dragStart, normal, event.x, event.y);
			// When the popup returns null, dragEnd keeps its previous value, which is the grabbed
			// corner right after the first click.
			planePoint = scalePopup.mouseMoved(planePoint);
			if (planePoint != null) {
				// Projects the cursor offset onto the diagonal, so dragEnd always lies on the line
				// through the opposite and grabbed corners and the preview scales uniformly.
				dragEnd = planePoint.subtract(dragOpposite).project(dragStart.subtract(dragOpposite)).add(dragOpposite);
			}
			boundingBoxEnd = new BoundingBox3d(
					Math.min(dragOpposite.getX(), dragEnd.getX()),
					Math.min(dragOpposite.getY(), dragEnd.getY()),
					Math.min(dragOpposite.getZ(), dragEnd.getZ()),
					Math.max(dragOpposite.getX(), dragEnd.getX()),
					Math.max(dragOpposite.getY(), dragEnd.getY()),
					Math.max(dragOpposite.getZ(), dragEnd.getZ())
			);
			// Ratio of the new diagonal length to the old one. With the opposite corner at
			// (0,0,0), the start at (2,2,2) and the end at (3,3,3), this gives 1.5. The status
			// shows this value without a sign; mousePressed adds the sign.
			double scaleFactor = dragOpposite.subtract(dragEnd).length() / dragOpposite.subtract(dragStart).length();
			mainController.setStatusLabel(String.format("Scale: %.3f", scaleFactor));
		}
		else {
			// Clears the hover first so that only a corner still under the cursor stays
			// highlighted. If several corners fall within reach, the last one checked wins.
			dragStart = null;
			checkDrag(event, false, false, false);
			checkDrag(event, false, false, true);
			checkDrag(event, false, true, false);
			checkDrag(event, false, true, true);
			checkDrag(event, true, false, false);
			checkDrag(event, true, false, true);
			checkDrag(event, true, true, false);
			checkDrag(event, true, true, true);
		}
		mainCanvas.redraw();
	}

	/**
	 * Builds a corner of the start box, taking the minimum for a true flag and the maximum for a
	 * false one.
	 */
	private Vector3d getBoundingBoxPoint(boolean sideX, boolean sideY, boolean sideZ) {
		double x = sideX ? boundingBoxStart.getMinX() : boundingBoxStart.getMaxX();
		double y = sideY ? boundingBoxStart.getMinY() : boundingBoxStart.getMaxY();
		double z = sideZ ? boundingBoxStart.getMinZ() : boundingBoxStart.getMaxZ();
		return new Vector3d(x, y, z);
	}

	private void checkDrag(MouseEvent event, boolean sideX, boolean sideY, boolean sideZ) {
		Vector3d point = getBoundingBoxPoint(sideX, sideY, sideZ);
		Vector3d screen = mainCanvas.projectWorldToScreen(point);
		// The hit area is a 20 by 20 pixel square centred on the projected corner.
		if (Math.abs(screen.getX() - event.x) < 10d && Math.abs(screen.getY() - event.y) < 10d) {
			dragStart = point;
			dragSideX = sideX;
			dragSideY = sideY;
			dragSideZ = sideZ;
		}
	}

	@Override
	public void cancel() {
		// Runs after every commit as well as on abort, so the box is recomputed from the
		// transformed geometry and the popup is cleared.
		mainController.refreshModel();
		mainController.setStatusLabel("");
		dragStart = null;
		dragEnd = null;
		dragging = false;
		refreshBoundingBox();
		scalePopup.clear();
	}

	@Override
	public void keyPressed(KeyEvent e) {
		scalePopup.keyPressed(e);
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (event.button == 1) {
			if (dragStart != null) {
				if (dragging) {
					dragging = false;
					Vector3d dragOpposite = getBoundingBoxPoint(!dragSideX, !dragSideY, !dragSideZ);
					double scaleFactor = dragOpposite.subtract(dragEnd).length() / dragOpposite.subtract(dragStart).length();
					// A drag that carries the end past the opposite corner points the other way
					// along the diagonal. For example, with the opposite corner at the origin, the
					// start at (2,2,2) and the end at (-1,-1,-1), the factor becomes -0.5, which
					// mirrors the selection.
					if (dragEnd.subtract(dragOpposite).dot(dragStart.subtract(dragOpposite)) < 0d) {
						scaleFactor = -scaleFactor;
					}
					scale(scaleFactor);
					cancel();
				}
				else {
					dragging = true;
					// Seeds the drawn box and the drag end so they have a value before the first
					// move computes one; a second click without a move scales by 1.
					boundingBoxEnd = boundingBoxStart;
					dragEnd = dragStart;
				}
			}
		}
	}

	private void scale(double scaleFactor) {
		Vector3d dragOpposite = getBoundingBoxPoint(!dragSideX, !dragSideY, !dragSideZ);
		// A translation by the negated opposite corner and a translation by the corner itself wrap
		// a uniform scale, so the factor is applied about that corner.
		Matrix4d transform = Matrix4d.identity()
				.multiply(Matrix4d.translation(dragOpposite.reverse()))
				.multiply(Matrix4d.scale(scaleFactor))
				.multiply(Matrix4d.translation(dragOpposite));
		applyTransformation(transform);
	}

	private void applyTransformation(Matrix4d transform) {
		// The selection is read again here, so items added to the selection since the last box
		// refresh are transformed too.
		for (BuildingItem buildingItem : getSelectedBuildingItems()) {
			buildingItem.applyTransform(transform);
		}
		mainController.regenerateGeometry();
		mainCanvas.redraw();
	}

	@Override
	public void display3d(GL3 gl, GlRenderer glRenderer) {
		if (boundingBoxStart != null) {
			// Shows the preview box during a drag and the selection box otherwise.
			BoundingBox3d box = dragging && dragEnd != null ? boundingBoxEnd : boundingBoxStart;
			drawBox(gl, glRenderer, box.getMinX(), box.getMinY(), box.getMinZ());
			drawBox(gl, glRenderer, box.getMinX(), box.getMinY(), box.getMaxZ());
			drawBox(gl, glRenderer, box.getMinX(), box.getMaxY(), box.getMaxZ());
			drawBox(gl, glRenderer, box.getMinX(), box.getMaxY(), box.getMinZ());
			drawBox(gl, glRenderer, box.getMaxX(), box.getMinY(), box.getMinZ());
			drawBox(gl, glRenderer, box.getMaxX(), box.getMinY(), box.getMaxZ());
			drawBox(gl, glRenderer, box.getMaxX(), box.getMaxY(), box.getMaxZ());
			drawBox(gl, glRenderer, box.getMaxX(), box.getMaxY(), box.getMinZ());
			List<List<Vector3d>> vertices = getBoxVertices(box.getMinX(), box.getMinY(), box.getMinZ(), box.getMaxX(), box.getMaxY(), box.getMaxZ());
			vertices.forEach(square -> {
				// Only the box outline is drawn two pixels wide; the width goes back to one so
				// later drawing is not affected.
				gl.glLineWidth(2.0f);
				glRenderer.drawLineLoop(gl, square, new Vector4d(1.0, 1.0, 0.0, 1.0));
				gl.glLineWidth(1.0f);
			});
		}
	}

	private void drawBox(GL3 gl, GlRenderer glRenderer, double x, double y, double z) {
		// Half the edge length of each corner handle, in world units.
		double s = 0.1d;
		Vector4d color;
		if (dragStart != null && dragStart.equalsWithTolerance(new Vector3d(x, y, z))) {
			color = new Vector4d(0, 1, 0, 1);
		}
		else {
			color = new Vector4d(1, 1, 0, 1);
		}
		// Draws filled faces first, then black outlines over them, so each handle reads as a solid
		// cube.
		getBoxVertices(x, y, z, s).forEach(square -> glRenderer.drawQuads(gl, square, color));
		getBoxVertices(x, y, z, s).forEach(square -> glRenderer.drawLineLoop(gl, square, new Vector4d(0, 0, 0, 1)));
	}

	/**
	 * Returns the six faces of a cube of half-size s centred on the point, each as a loop of four
	 * corners.
	 */
	private List<List<Vector3d>> getBoxVertices(double x, double y, double z, double s) {
		return List.of(
				List.of(
						new Vector3d(x - s, y - s, z - s),
						new Vector3d(x + s, y - s, z - s),
						new Vector3d(x + s, y + s, z - s),
						new Vector3d(x - s, y + s, z - s)
				),
				List.of(
						new Vector3d(x - s, y - s, z - s),
						new Vector3d(x + s, y - s, z - s),
						new Vector3d(x + s, y - s, z + s),
						new Vector3d(x - s, y - s, z + s)
				),
				List.of(
						new Vector3d(x - s, y - s, z - s),
						new Vector3d(x - s, y - s, z + s),
						new Vector3d(x - s, y + s, z + s),
						new Vector3d(x - s, y + s, z - s)
				),
				List.of(
						new Vector3d(x - s, y - s, z + s),
						new Vector3d(x + s, y - s, z + s),
						new Vector3d(x + s, y + s, z + s),
						new Vector3d(x - s, y + s, z + s)
				),
				List.of(
						new Vector3d(x - s, y + s, z - s),
						new Vector3d(x + s, y + s, z - s),
						new Vector3d(x + s, y + s, z + s),
						new Vector3d(x - s, y + s, z + s)
				),
				List.of(
						new Vector3d(x + s, y - s, z - s),
						new Vector3d(x + s, y - s, z + s),
						new Vector3d(x + s, y + s, z + s),
						new Vector3d(x + s, y + s, z - s)
				)
		);
	}

	/**
	 * Returns the six faces of the box between the two corners, each as a loop of four corners,
	 * for drawing as line loops.
	 */
	private List<List<Vector3d>> getBoxVertices(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		return List.of(
				List.of(
						new Vector3d(minX, minY, minZ),
						new Vector3d(maxX, minY, minZ),
						new Vector3d(maxX, maxY, minZ),
						new Vector3d(minX, maxY, minZ)
				),
				List.of(
						new Vector3d(minX, minY, minZ),
						new Vector3d(maxX, minY, minZ),
						new Vector3d(maxX, minY, maxZ),
						new Vector3d(minX, minY, maxZ)
				),
				List.of(
						new Vector3d(minX, minY, minZ),
						new Vector3d(minX, maxY, minZ),
						new Vector3d(minX, maxY, maxZ),
						new Vector3d(minX, minY, maxZ)
				),
				List.of(
						new Vector3d(minX, minY, maxZ),
						new Vector3d(maxX, minY, maxZ),
						new Vector3d(maxX, maxY, maxZ),
						new Vector3d(minX, maxY, maxZ)
				),
				List.of(
						new Vector3d(minX, maxY, minZ),
						new Vector3d(maxX, maxY, minZ),
						new Vector3d(maxX, maxY, maxZ),
						new Vector3d(minX, maxY, maxZ)
				),
				List.of(
						new Vector3d(maxX, minY, minZ),
						new Vector3d(maxX, maxY, minZ),
						new Vector3d(maxX, maxY, maxZ),
						new Vector3d(maxX, minY, maxZ)
				)
		);
	}

	@Override
	public void display2d(GL3 gl, GlRenderer glRenderer) {
		if (screenPoint != null) {
			glRenderer.drawQuads(gl, List.of(
							new Vector3d(screenPoint.getX() - 3d, screenPoint.getY() - 3d, 0d),
							new Vector3d(screenPoint.getX() - 3d, screenPoint.getY() + 3d, 0d),
							new Vector3d(screenPoint.getX() + 3d, screenPoint.getY() + 3d, 0d),
							new Vector3d(screenPoint.getX() + 3d, screenPoint.getY() - 3d, 0d)),
					new Vector4d(0, 0, 0, 1)
			);
		}
	}

	@Override
	public void display2d(GC gc) {
		scalePopup.display2d(gc);
	}
}

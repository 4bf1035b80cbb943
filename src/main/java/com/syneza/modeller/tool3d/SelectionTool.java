/*
 * Selects faces in the 3D canvas. A plain click picks one face, a Ctrl-click toggles one, a left
 * drag selects by screen rectangle, and a double click grows the selection over all connected
 * faces. Press, drag and release share the start and end coordinates, the button and the moved
 * flag. Release decides between a click and a box by whether a drag event came in between. Each
 * path fires a selection-changed event so other views follow. A double click sets a flag that
 * makes the next release do nothing.
 */
package com.syneza.modeller.tool3d;

import com.google.common.collect.Lists;
import com.syneza.modeller.EventBus;
import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.canvas3d.PickedItem;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Octree;
import com.syneza.modeller.model.Selectable;
import com.gsl.gwt.shared.geom.BoundingBox3d;
import com.gsl.gwt.shared.geom.Line3d;
import com.gsl.gwt.shared.geom.Plane3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;

public class SelectionTool implements Tool3d {
	private final EventBus eventBus;
	private final JoglCanvas mainCanvas;
	private final Model model;
	/**
	 * Set by any drag event; it is what tells a box selection apart from a click.
	 */
	private boolean moved;
	/**
	 * Lets the release that follows a double click skip the click handling, which would otherwise
	 * deselect the grown selection.
	 */
	private boolean doubleClicked;
	private int button;
	private int startX;
	private int startY;
	private int endX;
	private int endY;

	public SelectionTool(MainController mainController) {
		this(mainController.getEventBus(), mainController.getMainCanvas());
	}

	public SelectionTool(EventBus eventBus, JoglCanvas mainCanvas) {
		this.eventBus = eventBus;
		this.mainCanvas = mainCanvas;
		model = mainCanvas.getModel();
	}

	@Override
	public void mousePressed(MouseEvent e) {
		moved = false;
		button = e.button;
		startX = e.x;
		startY = e.y;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		moved = true;
		endX = e.x;
		endY = e.y;
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		Set<Face> faces = model.getFaces();

		// Boxes are widened by 0.1 so faces that only touch, or nearly touch, still show up as
		// collision candidates.
		Octree<Face> octree = new Octree<>();
		for (Face face : faces) {
			BoundingBox3d box = GeomUtil.getBoundingBox(face.getPoints());
			box.expand(0.1d);
			octree.add(box, face);
		}

		// Flood fill from every selected face. Each face is expanded at most once because of the
		// visited set, even though neighbours are queued again and again.
		Set<Face> visited = new HashSet<>();
		List<Face> queue = new ArrayList<>(ListFunctions.select(faces, Selectable::isSelected));
		while (!queue.isEmpty()) {
			Face face = queue.removeLast();
			if (visited.contains(face)) {
				continue;
			}
			visited.add(face);
			// Selects neighbours as they are found, so a single double click spreads across the
			// whole chain of connected faces.
			for (Face otherFace : getAdjacentFaces(octree, face)) {
				otherFace.setSelected(true);
				queue.add(otherFace);
			}
		}
		mainCanvas.redraw();
		eventBus.fireModelSelectionChanged();
		doubleClicked = true;
	}

	private List<Face> getAdjacentFaces(Octree<Face> octree, Face face) {
		List<Face> possibleFaces = octree.getCollisions(GeomUtil.getBoundingBox(face.getPoints()));
		return ListFunctions.select(possibleFaces, other -> isAdjacent(face, other));
	}

	/**
	 * Two faces count as adjacent if they lie in parallel planes and one face's vertices all fall
	 * inside the other, or if they share an edge in either direction.
	 */
	private boolean isAdjacent(Face face1, Face face2) {
		List<Vector3d> points1 = face1.getPoints();
		List<Vector3d> points2 = face2.getPoints();
		if (GeomUtil.getNormal(points1).isParallelOrReversedTo(GeomUtil.getNormal(points2))) {
			if (ListFunctions.all(points1, point -> GeomUtil.pointInPoly(points2, point))) {
				return true;
			}
			if (ListFunctions.all(points2, point -> GeomUtil.pointInPoly(points1, point))) {
				return true;
			}
		}

		for (int i = 0; i < points1.size(); i++) {
			Vector3d a = points1.get(i);
			Vector3d b = points1.get((i + 1) % points1.size());
			for (int j = 0; j < points2.size(); j++) {
				Vector3d c = points2.get(j);
				Vector3d d = points2.get((j + 1) % points2.size());
				// The summed endpoint distance must stay under 0.01. For example, edge
				// (0,0,0)-(1,0,0) and edge (1,0,0)-(0,0,0) fail this same-direction test, but pass
				// the reversed test on the next check with a sum of 0.
				if (a.subtract(c).length() + b.subtract(d).length() < 0.01d) {
					return true;
				}
				if (b.subtract(c).length() + a.subtract(d).length() < 0.01d) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (doubleClicked) {
			// Prevent mouseUp from handling the same event again
			doubleClicked = false;
			return;
		}

		// Only the left button selects; releases of other buttons just reset moved and redraw.
		if (button == 1 && !moved) {
			// Without Ctrl the selection is cleared first, so the picked face ends up as the only
			// one toggled on.
			if ((e.stateMask & SWT.CTRL) == 0) {
				model.deselectAll();
			}

			PickedItem pickedFace = mainCanvas.getPickedFace(e.x, e.y);
			if (pickedFace != null) {
				pickedFace.item().setSelected(!pickedFace.item().isSelected());
			}
			eventBus.fireModelSelectionChanged();
		}
		else if (button == 1 && moved) {
			selectBox(startX, startY, endX, endY);
		}
		moved = false;

		mainCanvas.redraw();
	}

	private void selectBox(int startX, int startY, int endX, int endY) {
		// The box always replaces the current selection, so the toggle below runs on faces that
		// were just deselected.
		model.deselectAll();
		for (Face face : model.getVisibleFaces()) {
			List<Vector3d> points = face.getPoints();
			// With clipping active, only the part of the face below the clip height is tested, so
			// hidden geometry above it cannot be box-selected.
			if (model.isClipActive()) {
				points = clipPolygon(points, model.getClipPosition());
			}
			points = ListFunctions.map(points, mainCanvas::projectWorldToScreen);
			if (inRectangle(points, startX, startY, endX, endY)) {
				face.setSelected(!face.isSelected());
			}
		}
		eventBus.fireModelSelectionChanged();
	}

	/**
	 * Walks each edge of the closed loop, keeping endpoints below the clip height and any crossing
	 * with the horizontal clip plane. Shared vertices are added twice, once as the end of one edge
	 * and once as the start of the next, so duplicates are removed at the end.
	 */
	static List<Vector3d> clipPolygon(List<Vector3d> polygon, double zClipPlane) {
		Plane3d clipPlane = new Plane3d(new Vector3d(0d, 0d, zClipPlane), new Vector3d(0d, 0d, 1d));
		List<Vector3d> clipped = new ArrayList<>();
		for (int i = 0; i < polygon.size(); i++) {
			Vector3d a = polygon.get(i);
			Vector3d b = polygon.get((i + 1) % polygon.size());
			if (a.getZ() < zClipPlane) {
				clipped.add(a);
			}
			Vector3d intersection = new Line3d(a, b).intersect(clipPlane);
			if (intersection != null) {
				clipped.add(intersection);
			}
			if (b.getZ() < zClipPlane) {
				clipped.add(b);
			}
		}
		return GeomUtil.removeDuplicate(clipped);
	}

	private static boolean inRectangle(List<Vector3d> polygonPoints, int startX, int startY, int endX, int endY) {
		// Drops the projected depth so all tests below run in screen x and y only.
		polygonPoints = Lists.transform(polygonPoints, point -> new Vector3d(point.getX(), point.getY(), 0d));
		List<Vector3d> rectanglePoints = Arrays.asList(
				new Vector3d(startX, startY, 0), new Vector3d(startX, endY, 0),
				new Vector3d(endX, endY, 0), new Vector3d(endX, startY, 0));
		// Crossing edges catch partial overlap. The two containment tests catch a face lying
		// wholly inside the rectangle, and a rectangle lying wholly inside the face.
		if (anyEdgesIntersect(polygonPoints, rectanglePoints)) {
			return true;
		}
		if (anyPointInPolygon(polygonPoints, rectanglePoints)) {
			return true;
		}
		if (anyPointInPolygon(rectanglePoints, polygonPoints)) {
			return true;
		}
		return false;
	}

	private static boolean anyPointInPolygon(List<Vector3d> points, List<Vector3d> polygon) {
		for (Vector3d point : points) {
			if (GeomUtil.pointInPoly(polygon, point)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Treats both point lists as closed loops and reports true on the first pair of edges that
	 * meet in 2D.
	 */
	private static boolean anyEdgesIntersect(List<Vector3d> points1, List<Vector3d> points2) {
		for (int i = 0; i < points1.size(); i++) {
			Vector3d a = points1.get(i);
			Vector3d b = points1.get((i + 1) % points1.size());
			for (int j = 0; j < points2.size(); j++) {
				Vector3d c = points2.get(j);
				Vector3d d = points2.get((j + 1) % points2.size());
				Vector3d intersection = new Line3d(a, b).intersection2d(new Line3d(c, d));
				if (intersection != null) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void display2d(GL3 gl, GlRenderer glRenderer) {
		if (button == 1 && moved) {
			// The fill uses alpha 0.3 with blending, so the model stays visible under the
			// selection rectangle. Blending is switched off before the outline is drawn.
			gl.glEnable(GL3.GL_BLEND);
			gl.glBlendFunc(GL3.GL_SRC_ALPHA, GL3.GL_ONE_MINUS_SRC_ALPHA);
			glRenderer.drawQuads(gl, List.of(
					new Vector3d(startX, startY, 0d),
					new Vector3d(startX, endY, 0d),
					new Vector3d(endX, endY, 0d),
					new Vector3d(endX, startY, 0d)),
					new Vector4d(0.07f, 0.46f, 0.7f, 0.3f)
			);
			gl.glDisable(GL3.GL_BLEND);
			glRenderer.drawLineLoop(gl, List.of(
							new Vector3d(startX, startY, 0d),
							new Vector3d(startX, endY, 0d),
							new Vector3d(endX, endY, 0d),
							new Vector3d(endX, startY, 0d)),
					new Vector4d(0.07f, 0.46f, 0.7f, 0.3f)
			);
		}
	}

	private Selectable getPickedSelectable(int mx, int my) {
		PickedItem pickedFace = mainCanvas.getPickedFace(mx, my);
		if (pickedFace != null) {
			return pickedFace.item();
		}
		return null;
	}
}

/*
 * Draws a rectangle with two left presses: the first fixes a start corner, and the second passes
 * the four previewed corners to create and resets. Each mouse move rebuilds the corners from the
 * start to the snapped cursor. If a face is picked, the rectangle lies along it; otherwise it
 * stands vertical when the cursor is away from both ground and start height, or lies flat at the
 * start height. Corners are then reordered so the normal points up and the start corner stays
 * first. Two sizes typed into the popup rebuild the rectangle along the preview's edge directions.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.GeomUtil;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.GL3;
import com.jogamp.opengl.glu.GLU;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public abstract class RectangleTool implements Tool3d {
	private final GLU glu = new GLU();

	protected final MainController mainController;
	protected final JoglCanvas mainCanvas;
	protected final Model model;

	protected final PointSelector pointSelector;

	private final boolean keepHorizontal;
	private final SizePopup sizePopup;

	/**
	 * Null means no rectangle is in progress; set by the first press and cleared by cancel.
	 */
	private Vector3d startPoint;
	private List<Vector3d> points = new ArrayList<>();
	private Vector3d screenPoint;
	/**
	 * Item under the last picked point; a Face here makes the preview align with that face.
	 */
	private Selectable pickedItem;
	/** The corners were reversed, so the first edge runs along the second size the status names. */
	private boolean reversed;

	public RectangleTool(MainController mainController, boolean keepHorizontal) {
		this.mainController = mainController;
		mainCanvas = mainController.getMainCanvas();
		this.model = mainController.getModel();
		pointSelector = new PointSelector(mainCanvas, model);
		this.keepHorizontal = keepHorizontal;
		sizePopup = new SizePopup(mainCanvas);
		// Typed sizes are applied along the current preview's edge directions, the first along the
		// edge the status bar names first, and the tool then resets.
		sizePopup.addTextEnteredCallback((distance1, distance2) -> {
			create(reversed ? resizeRectangle(points, distance2, distance1) : resizeRectangle(points, distance1, distance2));
			cancel();
		});
	}

	/**
	 * Keeps the first corner and the unit directions of the first two edges, then rebuilds the
	 * rectangle with the given side lengths. For (0,0,0),(2,0,0),(2,3,0),(0,3,0) with 5 and 1:
	 * (0,0,0),(5,0,0),(5,1,0),(0,1,0). With fewer than four corners (no preview yet) the list is
	 * returned unchanged.
	 */
	private List<Vector3d> resizeRectangle(List<Vector3d> points, Double distance1, Double distance2) {
		if (points.size() < 4) {
			return points;
		}
		var start = points.get(0);
		var v1 = points.get(1).subtract(points.get(0)).normalize();
		var v2 = points.get(2).subtract(points.get(1)).normalize();
		return List.of(
			start,
			start.add(v1.multiply(distance1)),
			start.add(v1.multiply(distance1)).add(v2.multiply(distance2)),
			start.add(v2.multiply(distance2)));
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		var point = getPoint(event);
		var lengthUnits = mainController.getBuilding().getLengthUnits();
		if (point != null) {
			mainController.setStatusLabel("");
			if (startPoint != null) {
				point = sizePopup.mouseMoved(point);
				// For block drawing, a cursor more than 0.1 off the start height is re-picked on
				// the horizontal plane through the start; if that misses, the original point is
				// kept.
				if (keepHorizontal && Math.abs(point.getZ() - startPoint.getZ()) > 0.1) {
					var newPoint = mainCanvas.getPointOnPlane(
						new Vector3d(0, 0, startPoint.getZ()),
						new Vector3d(0, 0, 1),
						event.x, event.y);
					if (newPoint != null) {
						point = newPoint;
					}
				}
				var addedAlongFace = false;
				var faceNormal = getPickedFaceNormal();
				if (faceNormal != null) {
					// v is the horizontal direction lying in the face. For a nearly horizontal
					// face the cross product is near zero, so the X axis is used instead. The
					// corners are start, start plus the diagonal's projection on v, the cursor,
					// and the cursor minus that projection.
					var v = faceNormal.cross(new Vector3d(0, 0, 1));
					if (Math.abs(faceNormal.dot(new Vector3d(0, 0, 1))) > 0.999) {
						v = new Vector3d(1, 0, 0);
					}
					points = new ArrayList<>(List.of(
						startPoint,
						point.subtract(startPoint).project(v).add(startPoint),
						point,
						point.subtract(point.subtract(startPoint).project(v))));
					var l1 = points.get(1).subtract(points.get(0)).length();
					var l2 = points.get(2).subtract(points.get(1)).length();
					// A preview with an edge under 0.001 is rejected and falls back to the
					// non-face shapes below.
					if (l1 > 0.001 && l2 > 0.001) {
						addedAlongFace = true;
						mainController.setStatusLabel(String.format("%.3f%s x %.3f%s", l1, lengthUnits, l2, lengthUnits));
					}
				}
				if (!addedAlongFace) {
					// A vertical rectangle is chosen when the cursor is more than 0.1 from both
					// Z=0 and the start height. It runs horizontally to the cursor's plan
					// position, then up to its height, so l1 is the plan distance and l2 the
					// height difference.
					if (Math.abs(point.getZ()) > 0.1 && Math.abs(point.getZ() - startPoint.getZ()) > 0.1) {
						points = new ArrayList<>(List.of(
							new Vector3d(startPoint.getX(), startPoint.getY(), startPoint.getZ()),
							new Vector3d(point.getX(), point.getY(), startPoint.getZ()),
							new Vector3d(point.getX(), point.getY(), point.getZ()),
							new Vector3d(startPoint.getX(), startPoint.getY(), point.getZ())));
						var l1 = new Vector3d(point.getX(), point.getY(), 0)
							.subtract(new Vector3d(startPoint.getX(), startPoint.getY(), 0))
							.length();
						var l2 = Math.abs(point.getZ() - startPoint.getZ());
						mainController.setStatusLabel(String.format("%.3f%s x %.3f%s", l1, lengthUnits, l2, lengthUnits));
					} else {
						// Otherwise the rectangle is axis-aligned and flat at the start height,
						// with X extent first and Y extent second.
						points = new ArrayList<>(List.of(
							new Vector3d(startPoint.getX(), startPoint.getY(), startPoint.getZ()),
							new Vector3d(point.getX(), startPoint.getY(), startPoint.getZ()),
							new Vector3d(point.getX(), point.getY(), startPoint.getZ()),
							new Vector3d(startPoint.getX(), point.getY(), startPoint.getZ())));
						var l1 = Math.abs(point.getX() - startPoint.getX());
						var l2 = Math.abs(point.getY() - startPoint.getY());
						mainController.setStatusLabel(String.format("%.3f%s x %.3f%s", l1, lengthUnits, l2, lengthUnits));
					}
				}
				// Flip the winding so the normal points up, keeping the start point first
				var normal = GeomUtil.getNormal(points);
				// Recorded so typed sizes can be swapped to match the edge order after reversal.
				reversed = normal.getZ() < 0;
				if (reversed) {
					points = ListFunctions.reverse(points);
					// Reversing [a,b,c,d] gives [d,c,b,a]; moving the last to the front gives
					// [a,d,c,b], which keeps the start first and swaps which edge comes first.
					points.addFirst(points.removeLast());
				}
			}
			mainCanvas.redraw();
		}
	}

	private Vector3d getPickedFaceNormal() {
		if (pickedItem instanceof Face face) {
			return GeomUtil.getNormal(face.getPoints());
		}
		return null;
	}

	@Override
	public void mousePressed(MouseEvent event) {
		if (event.button == 1) {
			var point = getPoint(event);
			if (point != null) {
				// A second press creates the rectangle only once a move has built the preview
				// corners.
				if (startPoint == null) {
					startPoint = point;
				} else if (!points.isEmpty()) {
					create(points);
					cancel();
				}
			}
		}
	}

	protected abstract void create(List<Vector3d> points);

	private static Vector2d getOrigin(List<Point3d> points) {
		return new Vector2d(
			ListFunctions.min(ListFunctions.map(points, point -> point.getX())),
			ListFunctions.min(ListFunctions.map(points, point -> point.getY())));
	}

	@Override
	public void cancel() {
		startPoint = null;
		points.clear();
		mainCanvas.redraw();
		mainController.setStatusLabel("");
		pointSelector.clear();
		sizePopup.clear();
	}

	private Vector3d getPoint(MouseEvent event) {
		// Uses the first pick the canvas returns for this cursor and start point, grid-snapped,
		// then snapped by the point selector with no own vertices or plane.
		var pickedPoints = mainCanvas.getPickedPoints(event.x, event.y, startPoint);
		var optionalPickedPoint = pickedPoints.stream().findFirst();
		if (optionalPickedPoint.isPresent()) {
			var pickedPoint = optionalPickedPoint.get();
			var point = mainCanvas.snapToGrid(pickedPoint.point());
			// No distance limit is passed when the pick hit no item.
			Double maxDistance = (pickedPoint.item() == null) ? null : pickedPoint.distance();
			point = new Vector3d(pointSelector.getSnappedPoint(point.toPoint(), List.of(), maxDistance, null, null, null));
			pickedItem = optionalPickedPoint.get().item();
			screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));
			return point;
		}
		screenPoint = null;
		return null;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		sizePopup.keyPressed(e);
	}

	@Override
	public void display3d(GL3 gl, GlRenderer glRenderer) {
		if (startPoint != null) {
			// Draws the closed outline once a start corner exists; before any move the corner list
			// is empty.
			glRenderer.drawLineLoop(gl, points, new Vector4d(0, 0, 0, 1));
		}
		pointSelector.display3d(gl, glRenderer);
	}

	@Override
	public void display2d(GL3 gl, GlRenderer glRenderer) {
		if (screenPoint != null) {
			glRenderer.drawQuads(gl, List.of(
					new Vector3d(screenPoint.getX() - 3, screenPoint.getY() - 3, 0),
					new Vector3d(screenPoint.getX() - 3, screenPoint.getY() + 3, 0),
					new Vector3d(screenPoint.getX() + 3, screenPoint.getY() + 3, 0),
					new Vector3d(screenPoint.getX() + 3, screenPoint.getY() - 3, 0)),
				new Vector4d(0, 0, 0, 1));
		}
		pointSelector.display2d(gl, glRenderer);
	}

	@Override
	public void display2d(GC gc) {
		sizePopup.display2d(gc);
	}
}

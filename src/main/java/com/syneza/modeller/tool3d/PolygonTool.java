/*
 * Lets the user draw a polygon vertex by vertex in the 3D view. Mouse moves compute a snapped
 * preview point and show the last edge's length and turn angle. A left press commits that preview
 * point as a vertex, and a double click finishes the polygon. Once enough vertices exist, new
 * picks are forced onto a plane: either horizontal at the first vertex's height, or through the
 * first three vertices. A length typed into the popup places the next vertex at that distance from
 * the last one.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.Model;
import com.gsl.gwt.shared.geom.Plane3d;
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

/**
 * Collects clicked vertices into an open polyline. A double click with at least three vertices
 * hands the cleaned-up polygon to create if it still has three. Every double click ends in cancel,
 * which empties all drawing state.
 */
public abstract class PolygonTool implements Tool3d {
	private final GLU glu = new GLU();

	protected final MainController mainController;
	protected final JoglCanvas mainCanvas;
	protected final Model model;

	protected final PointSelector pointSelector;
	protected final ScalarPopup lengthPopup;

	/**
	 * When true, points after the first are picked on the horizontal plane at the first vertex's
	 * height; otherwise, from the fourth point on, they are picked on the plane of the first three
	 * vertices.
	 */
	private final boolean keepHorizontal;

	/**
	 * Preview point from the latest mouse move. A press commits this value, not the press
	 * position, so any length-popup adjustment made during the move is kept.
	 */
	private Vector3d nextPoint;
	/**
	 * Screen projection of the last snapped point, drawn as a marker by display2d; null when
	 * nothing was picked.
	 */
	private Vector3d screenPoint;
	/**
	 * Committed vertices in click order; the last one anchors the preview segment, the length
	 * popup and the status readout.
	 */
	private List<Vector3d> points = new ArrayList<>();

	public PolygonTool(MainController mainController, boolean keepHorizontal) {
		this.mainController = mainController;
		mainCanvas = mainController.getMainCanvas();
		this.model = mainController.getModel();
		pointSelector = new PointSelector(mainCanvas, model);
		lengthPopup = new ScalarPopup(mainCanvas);
		this.keepHorizontal = keepHorizontal;
		// With at least one vertex, a typed length adds a vertex at that distance from the last
		// vertex toward the popup's end point and makes it the preview too. With no vertices the
		// input is ignored.
		lengthPopup.addTextEnteredCallback((length, endPoint) -> {
			if (points.size() >= 1) {
				var startPoint = points.get(points.size() - 1);
				var point = ScalarPopup.getEndPointByLength(startPoint, endPoint, length);
				nextPoint = point;
				lengthPopup.clear();
				points.add(point);
			}
		});
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		Vector3d point = getPoint(event);
		var building = mainController.getBuilding();
		mainController.setStatusLabel("");
		// The readout and popup need both a last vertex and a previous preview; the popup may
		// replace the picked point.
		if (points.size() >= 1 && nextPoint != null) {
			var prevPoint = points.get(points.size() - 1);
			var distance = nextPoint.subtract(prevPoint).length();
			mainController.setStatusLabel(String.format("%.3f%s", distance, building.getLengthUnits()));
			if (points.size() >= 2) {
				// With two or more vertices, the turn at the last vertex toward the preview is
				// added to the readout.
				var angle = calculateAngleBetweenLines(points.get(points.size() - 2), prevPoint, nextPoint);
				mainController.setStatusLabel(String.format("%.3f%s %.3f°", distance, building.getLengthUnits(), angle));
			}
			point = lengthPopup.mouseMoved(point);
		}
		nextPoint = point;
		mainCanvas.redraw();
	}

	/**
	 * Uses only X and Y, so it measures the plan-view turn from direction A→B to direction B→C,
	 * folded into 0..180. For A=(0,0), B=(1,0), C=(1,1): AB=180°, BC=-90°, difference 270, giving
	 * 360-270=90. A straight continuation gives 0.
	 */
	private static double calculateAngleBetweenLines(Vector3d A, Vector3d B, Vector3d C) {
		var AB = Math.atan2(A.getY() - B.getY(), A.getX() - B.getX());
		var BC = Math.atan2(B.getY() - C.getY(), B.getX() - C.getX());
		var absoluteAngle = Math.toDegrees(AB) - Math.toDegrees(BC);
		var angle = (absoluteAngle + 360) % 360;
		if (angle > 180) {
			angle = 360 - angle;
		}
		return angle;
	}

	@Override
	public void mousePressed(MouseEvent event) {
		// Only the primary button commits vertices.
		if (event.button == 1) {
			var point = getPoint(event);
			if (point != null && nextPoint != null) {
				if (points.size() > 0) {
					var prevPoint = points.get(points.size() - 1);
					// Repeated presses on the last vertex add no zero-length edge.
					if (prevPoint.equalsWithTolerance(nextPoint)) {
						return;
					}
				}
				points.add(nextPoint);
				nextPoint = point;
			}
		}
	}

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		if (points.size() >= 3) {
			// A downward normal means clockwise winding in plan view, so the list is reversed to
			// face up. Removing duplicate and collinear points can drop the count below three,
			// hence the second check.
			var normal = GeomUtil.getNormal(points);
			if (normal.getZ() < 0) {
				points = ListFunctions.reverse(points);
			}
			points = GeomUtil.removeDuplicate(points);
			points = GeomUtil.removeCollinear(points);
			if (points.size() >= 3) {
				create(points);
			}
		}
		// Runs whether or not a polygon was created, so the next click starts a new polygon.
		cancel();
	}

	protected abstract void create(List<Vector3d> points);

	@Override
	public void cancel() {
		points.clear();
		nextPoint = null;
		mainCanvas.redraw();
		mainController.setStatusLabel("");
		pointSelector.clear();
		lengthPopup.clear();
	}

	/**
	 * Picks under the cursor and snaps to the grid. Then, depending on keepHorizontal and the
	 * vertex count, it re-picks on a constraint plane. Finally, the point selector snaps to nearby
	 * geometry, including this polygon's own vertices. Returns null and clears the marker when
	 * nothing is hit.
	 */
	private Vector3d getPoint(MouseEvent event) {
		var pickedPoint = mainCanvas.getPickedPoint(event.x, event.y);
		if (pickedPoint != null) {
			pickedPoint = mainCanvas.snapToGrid(pickedPoint);
		}
		Plane3d plane = null;
		if (keepHorizontal) {
			// The first vertex is picked freely; its Z fixes the plane for all later ones.
			if (points.size() > 0) {
				var normal = new Vector3d(0, 0, 1);
				var point = new Vector3d(0, 0, points.get(0).getZ());
				plane = new Plane3d(point, normal);
				pickedPoint = mainCanvas.getPointOnPlane(point, normal, event.x, event.y);
				if (pickedPoint != null) {
					pickedPoint = mainCanvas.snapToGrid(pickedPoint);
				}
			}
		} else {
			// The plane needs three vertices to exist, so the first three points are picked
			// freely.
			if (points.size() >= 3) {
				var normal = GeomUtil.getNormal(points.subList(0, 3));
				var point = points.get(0);
				plane = new Plane3d(point, normal);
				pickedPoint = mainCanvas.getPointOnPlane(point, normal, event.x, event.y);
				if (pickedPoint != null) {
					pickedPoint = mainCanvas.snapToGrid(pickedPoint);
				}
			}
		}
		if (pickedPoint != null) {
			var maxDistance = mainCanvas.getPickedDistance(event.x, event.y);
			var point = pointSelector.getSnappedPoint(pickedPoint.toPoint(), points, maxDistance, plane, null, null);
			screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));
			return new Vector3d(point);
		}
		screenPoint = null;
		return null;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		lengthPopup.keyPressed(e);
	}

	@Override
	public void display3d(GL3 gl, GlRenderer glRenderer) {
		gl.glLineWidth(2.0f);
		// Committed edges are drawn in black, and the rubber-band segment to the preview is
		// colored by its axis.
		if (nextPoint != null) {
			glRenderer.drawLineStrip(gl, points, new Vector4d(0, 0, 0, 1));
			if (points.size() >= 1) {
				var lastPoint = points.get(points.size() - 1);
				var direction = nextPoint.subtract(lastPoint);
				var color = getDirectionColor(direction);
				glRenderer.drawLines(gl, List.of(lastPoint, nextPoint), color);
			}
		}
		gl.glLineWidth(1.0f);
		pointSelector.display3d(gl, glRenderer);
	}

	private Vector4d getDirectionColor(Vector3d direction) {
		// Red along X, green along Y, blue along Z (either sign), black for any other direction.
		if (direction.isParallelOrReversedTo(new Vector3d(1, 0, 0))) {
			return new Vector4d(1, 0, 0);
		} else if (direction.isParallelOrReversedTo(new Vector3d(0, 1, 0))) {
			return new Vector4d(0, 1, 0);
		} else if (direction.isParallelOrReversedTo(new Vector3d(0, 0, 1))) {
			return new Vector4d(0, 0, 1);
		} else {
			return new Vector4d(0, 0, 0);
		}
	}

	@Override
	public void display2d(GL3 gl, GlRenderer glRenderer) {
		if (screenPoint != null) {
			// A 6-pixel square centered on the snapped point, in screen coordinates.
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
		lengthPopup.display2d(gc);
	}
}

/*
 * Draws straight lines into the building with two left clicks: the first fixes a start point, and
 * the second creates a Line. Creating a line splits existing lines where they cross the new one.
 * It then adds any polygons that the new line closes with existing face edges. Points come from a
 * canvas pick, snapped to the grid and then by PointSelector. The length popup lets the user type
 * an exact length instead of clicking the second point. Mouse moves update a preview segment
 * coloured by axis, a screen marker and a length readout in the status label.
 */
package com.syneza.modeller.tool3d;

import static java.lang.Math.atan2;
import static java.lang.Math.toDegrees;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.geom.LineToPolygonFiller;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.Line;
import com.syneza.modeller.model.building.Polygon;
import com.syneza.modeller.tool2d.Intersector;
import com.gsl.gwt.shared.geom.Point3d;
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

public class LineTool implements Tool3d {
   private final GLU glu = new GLU();
   protected final MainController mainController;
   protected final JoglCanvas mainCanvas;
   protected final Model model;
   protected final PointSelector pointSelector;
   protected final ScalarPopup lengthPopup;
   /**
    * Start of the line in progress; null means no line has been started, and cancel resets it to
    * null.
    */
   private Vector3d startPoint;
   /**
    * Last hovered point, used only for the preview segment in display3d.
    */
   private Vector3d nextPoint;
   /**
    * Screen projection of the last snapped point, drawn as a marker by display2d; null when the
    * pick found nothing.
    */
   private Vector3d screenPoint;

   public LineTool(MainController mainController) {
      this.mainController = mainController;
      this.mainCanvas = mainController.getMainCanvas();
      this.model = mainController.getModel();
      pointSelector = new PointSelector(mainCanvas, model);
      lengthPopup = new ScalarPopup(mainCanvas);
      lengthPopup.addTextEnteredCallback(
         (length, endPoint) -> {
            // A typed length places the end point at that distance from startPoint, in the
            // direction of the current end point.
            create(startPoint, ScalarPopup.getEndPointByLength(startPoint, endPoint, length));
            cancel();
         });
   }

   @Override
   public void mouseMoved(MouseEvent event) {
      Vector3d point = getPoint(event);
      Building building = mainController.getBuilding();
      // The status is cleared on every move, so the length readout shows only while a line is in
      // progress.
      mainController.setStatusLabel("");
      if (startPoint != null && point != null) {
         // The popup may return a different point from the one picked, and both the readout and
         // the preview use the returned point.
         point = lengthPopup.mouseMoved(point);
         double distance = point.subtract(startPoint).length();
         mainController
            .setStatusLabel(String.format("%.3f%s", distance, building.getLengthUnits()));
      }
      nextPoint = point;
      mainCanvas.redraw();
   }

   /**
    * Returns the turn between direction b→a and direction c→b in the XY plane, folded into 0..180
    * degrees; a=(0,1), b=(0,0), c=(-1,0) gives 90 - 0 = 90.
    */
   private static double calculateAngleBetweenLines(Vector3d a,
      Vector3d b,
      Vector3d c) {
      double angle1 = atan2(a.getY() - b.getY(), a.getX() - b.getX());
      double angle2 = atan2(b.getY() - c.getY(), b.getX() - c.getX());

      // Convert to degrees
      double degrees1 = toDegrees(angle1);
      double degrees2 = toDegrees(angle2);

      // Calculate the difference and normalize
      double angle = (degrees1 - degrees2 + 360) % 360;

      // Return the smaller angle
      return angle > 180 ? 360 - angle : angle;
   }

   @Override
   public void mousePressed(MouseEvent event) {
      if (event.button == 1) {
         Vector3d point = getPoint(event);
         if (point != null) {
            if (startPoint == null) {
               startPoint = point;
            } else if (!point.equalsWithTolerance(startPoint)) {
               create(startPoint, point);
            }
         }
      }
   }

   /**
    * The Line is stored with its location at startPoint, a zero start and the end as an offset;
    * lineExists compares its transformed ends against face edges.
    */
   protected void create(Vector3d startPoint, Vector3d endPoint) {
      Line line = new Line();
      line.setLocation(startPoint);
      line.setStart(new Vector3d(0, 0, 0));
      line.setEnd(endPoint.subtract(startPoint));
      Building building = mainController.getBuilding();
      // Only a line that is not already an edge is added and split, but the polygon search still
      // runs, so redrawing an existing edge can still close a polygon.
      if (!lineExists(building, line)) {
         building.addBuildingItem(line);

         splitLines(building, line);
      }

      addPolygons(building, line);

      mainController.getEventBus().fireModelChanged();
      // Resetting after each line means every line needs two fresh clicks; segments are not
      // chained.
      cancel();
   }

   /**
    * Rebuilds the item list with every non-line item first, followed by the lines that Intersector
    * returns after intersecting all lines, the new one included, with the new line.
    */
   private void splitLines(Building building, Line line) {
      List<BuildingItem> buildingItems = new ArrayList<>();
      List<Line> lines = new ArrayList<>();
      for (BuildingItem buildingItem : building.getBuildingItems()) {
         if (buildingItem instanceof Line other) {
            lines.add(other);
         } else {
            buildingItems.add(buildingItem);
         }
      }
      buildingItems.addAll(Intersector.intersectLines(lines, line));
      building.setBuildingItems(buildingItems);
   }

   /**
    * Every external face edge of every item becomes a location-less Line from each consecutive
    * point pair given by eachLoopedCons; LineToPolygonFiller then searches these edges for
    * polygons through newLine.
    */
   private void addPolygons(Building building, Line newLine) {
      List<Line> lines = new ArrayList<>();
      for (BuildingItem item : building.getBuildingItems()) {
         item.generateExternalFaces().forEach(face -> {
            ListFunctions.eachLoopedCons(face.getPoints(), (a, b) -> {
               Line line = new Line();
               line.setStart(a);
               line.setEnd(b);
               lines.add(line);
            });
         });
      }
      for (List<Vector3d> points : new LineToPolygonFiller().findPolygons(lines, newLine)) {
         Polygon polygon = new Polygon();
         polygon.setPoints(points);
         if (!polygonExists(building, polygon)) {
            building.addBuildingItem(polygon);
         }
      }
   }

   /**
    * Matches an edge in either direction within tolerance; the modulo index also checks the
    * closing edge from the last point back to the first.
    */
   private static boolean lineExists(Building building, Line line) {
      for (BuildingItem item : building.getBuildingItems()) {
         for (Face face : item.generateExternalFaces()) {
            List<Vector3d> points = face.getPoints();
            for (int i = 0; i < points.size(); i++) {
               Vector3d a = points.get(i);
               Vector3d b = points.get((i + 1) % points.size());
               Vector3d start = line.getTransformedStart();
               Vector3d end = line.getTransformedEnd();
               if (start.equalsWithTolerance(a) && end.equalsWithTolerance(b)) {
                  return true;
               } else if (start.equalsWithTolerance(b) && end.equalsWithTolerance(a)) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   private static boolean polygonExists(Building building, Polygon polygon) {
      for (BuildingItem item : building.getBuildingItems()) {
         for (Face face : item.generateExternalFaces()) {
            if (isSamePolygon(face.getPoints(), polygon.getPoints())) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Both lists are first cleaned of duplicate and collinear points, then compared as cycles in
    * the same winding. Only the first point of points1 that equals points2[0] is tried: [A,B,C,D]
    * against [C,D,A,B] matches at i=2 and returns true. Two empty lists return false.
    */
   private static boolean isSamePolygon(List<Vector3d> points1, List<Vector3d> points2) {
      points1 = GeomUtil.removeCollinear(GeomUtil.removeDuplicate(points1));
      points2 = GeomUtil.removeCollinear(GeomUtil.removeDuplicate(points2));
      if (points1.size() != points2.size()) {
         return false;
      }
      for (int i = 0; i < points1.size(); i++) {
         if (points1.get(i).equalsWithTolerance(points2.get(0))) {
            for (int j = 1; j < points2.size(); j++) {
               if (!points1.get((i + j) % points1.size())
                  .equalsWithTolerance(points2.get(j % points2.size()))) {
                  return false;
               }
            }
            return true;
         }
      }
      return false;
   }

   @Override
   public void cancel() {
      startPoint = null;
      mainCanvas.redraw();
      mainController.setStatusLabel("");
      pointSelector.clear();
      lengthPopup.clear();
   }

   /**
    * The grid-snapped pick is snapped again by PointSelector relative to startPoint, limited by
    * the pick distance; screenPoint is updated as a side effect.
    */
   private Vector3d getPoint(MouseEvent event) {
      Vector3d pickedPoint = mainCanvas.getPickedPoint(event.x, event.y);
      Double maxDistance = mainCanvas.getPickedDistance(event.x, event.y);
      if (pickedPoint != null) {
         pickedPoint = mainCanvas.snapToGrid(pickedPoint);
         Point3d point =
            pointSelector.getSnappedPoint(pickedPoint.toPoint(), startPoint, maxDistance, null);
         screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));
         return new Vector3d(point);
      }
      screenPoint = null;
      return null;
   }

   @Override
   public void keyPressed(KeyEvent event) {
      lengthPopup.keyPressed(event);
   }

   @Override
   public void display3d(GL3 gl,
      GlRenderer glRenderer) {
      pointSelector.display3d(gl, glRenderer);
      if (startPoint != null && nextPoint != null) {
         Vector3d direction = nextPoint.subtract(startPoint);
         // The preview is red, green or blue when the segment is parallel to X, Y or Z, and black
         // otherwise.
         Vector4d color = getDirectionColor(direction);
         glRenderer.drawLineStrip(gl, List.of(startPoint, nextPoint), color);
      }
   }

   private Vector4d getDirectionColor(Vector3d direction) {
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
      // Draws a 6×6 pixel opaque black square centred on the snapped point.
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
      lengthPopup.display2d(gc);
   }
}

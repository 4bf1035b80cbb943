/*
 * Pushes or pulls a building face. Before the first click, hovering selects the face under the
 * cursor. A left click on a face records the start point and that face. Later moves preview the
 * move by offsetting every model face vertex that matches the face's points. A second click, or a
 * distance typed into the popup, moves each building item's copy of the face by end minus start.
 * cancel then resets the tool.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.GlRenderer;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.canvas3d.PickedItem;
import com.syneza.modeller.model.Face;
import com.syneza.modeller.model.Model;
import com.syneza.modeller.model.Selectable;
import com.syneza.modeller.model.building.Building;
import com.syneza.modeller.model.building.BuildingItem;
import com.syneza.modeller.model.building.HasLocation;
import com.gsl.gwt.shared.geom.Point3d;
import com.gsl.gwt.shared.geom.Vector3d;
import com.gsl.gwt.shared.geom.Vector4d;
import com.gsl.gwt.shared.util.ListFunctions;
import com.jogamp.opengl.GL3;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public class MoveFaceTool implements Tool3d {
   private final MainController mainController;
   private final JoglCanvas mainCanvas;
   private final Model model;
   private final PointSelector pointSelector;
   private final ScalarPopup distancePopup;
   /**
    * Point of the first click; null means no face is being moved yet, and it is also passed to
    * picking and snapping.
    */
   private Vector3d start;
   /**
    * Face under the first click; its points identify which vertices move.
    */
   private Face selectedFace;
   private Vector3d screenPoint;

   public MoveFaceTool(MainController mainController) {
      this.mainController = mainController;
      this.mainCanvas = mainController.getMainCanvas();
      this.model = mainController.getModel();
      this.pointSelector = new PointSelector(mainCanvas, model);
      this.distancePopup = new ScalarPopup(mainCanvas);
      // Negative distances are allowed so a typed value can move the face against the drag
      // direction.
      this.distancePopup.setAllowNegative(true);
      this.distancePopup.addTextEnteredCallback(
         (length, endPoint) -> {
            moveFace(selectedFace, start, ScalarPopup.getEndPointByLength(start, endPoint, length));
            cancel();
         });
   }

   @Override
   public void mouseMoved(MouseEvent event) {
      Point3d point = getPoint(event);
      Building building = mainController.getBuilding();
      if (start == null) {
         PickedItem pickedItem = mainCanvas.getPickedFace(event.x, event.y);
         // Hover selection deselects everything first so only one face is highlighted, and is
         // skipped when the face is already selected.
         if (pickedItem != null && pickedItem.item() instanceof Face face && !face
            .isSelected()) {
            model.deselectAll();
            face.setSelected(true);
         }
      } else if (point != null) {
         // The readout is measured to the snapped point before the popup can replace it.
         double distance = new Vector3d(point).subtract(start).length();
         mainController
            .setStatusLabel(String.format("%.3f%s", distance, building.getLengthUnits()));
         point = distancePopup.mouseMoved(new Vector3d(point)).toPoint();
      }

      if (point != null) {
         if (start != null) {
            // Preview only: model faces are rebuilt through regenerateGeometry and then offset;
            // the building items change only in moveFace.
            mainController.regenerateGeometry();
            updateFaceVertices(start, point.toVector());
         }
         mainCanvas.redraw();
      }
   }

   /**
    * Collects the distinct building items that implement HasLocation from the data of the selected
    * items, keeping first-seen order.
    */
   private Set<BuildingItem> getSelectedBuildingItems() {
      Set<BuildingItem> buildingItems = new LinkedHashSet<>();
      for (Selectable item : model.getSelectedItems()) {
         for (Object data : item.getData()) {
            if (data instanceof BuildingItem buildingItem && buildingItem instanceof HasLocation) {
               buildingItems.add(buildingItem);
            }
         }
      }
      return buildingItems;
   }

   /**
    * Faces that touch any selected point are replaced by their triangles as separate faces, with
    * matching vertices shifted by end minus start. From start (0,0,0) to end (0,0,2), matching
    * vertices rise 2 in z. Other faces are kept as they are.
    */
   private void updateFaceVertices(Vector3d start, Vector3d end) {
      List<Face> newFaces = new ArrayList<>();
      List<Vector3d> selectedPoints = selectedFace.getPoints();
      Vector3d offset = end.subtract(start);
      for (Face face : model.getFaces()) {
         boolean movedPoint =
            ListFunctions.any(face.getPoints(), point -> ListFunctions.any(selectedPoints,
               point::equalsWithTolerance));
         if (movedPoint) {
            List<Face> newTriangles = new ArrayList<>();
            for (List<Vector3d> triangle : face.getTriangles()) {
               List<Vector3d> newTriangle = new ArrayList<>();
               for (Vector3d point : triangle) {
                  if (ListFunctions.any(selectedPoints, point::equalsWithTolerance)) {
                     newTriangle.add(point.add(offset));
                  } else {
                     newTriangle.add(point);
                  }
               }
               Face newFace = new Face(face);
               // movedPoint is always true in this branch, so every rebuilt triangle is marked
               // selected.
               newFace.setSelected(movedPoint);
               newFace.setPoints(newTriangle);
               newTriangles.add(newFace);
            }
            newFaces.addAll(newTriangles);
         } else {
            newFaces.add(face);
         }
      }
      model.setFaces(newFaces);
   }

   @Override
   public void cancel() {
      mainController.refreshModel();
      mainController.setStatusLabel("");
      pointSelector.clear();
      distancePopup.clear();
      start = null;
      selectedFace = null;
   }

   @Override
   public void keyPressed(KeyEvent e) {
      distancePopup.keyPressed(e);
   }

   @Override
   public void mousePressed(MouseEvent event) {
      if (event.button == 1) {
         Point3d point = getPoint(event);
         if (point != null) {
            if (start == null) {
               PickedItem pickedItem = mainCanvas.getPickedFace(event.x, event.y);
               // A first click that does not land on a face leaves start null, so it is ignored.
               if (pickedItem != null && pickedItem.item() instanceof Face face) {
                  start = point.toVector();
                  selectedFace = face;
               }
            } else if (selectedFace != null) {
               moveFace(selectedFace, start, point.toVector());
               cancel();
            }
         }
      }
   }

   /**
    * Every building item receives the face's points and the offset; which items change is decided
    * by BuildingItem.moveFace.
    */
   private void moveFace(Face selectedFace, Vector3d start, Vector3d end) {
      for (BuildingItem buildingItem : mainController.getBuilding().getBuildingItems()) {
         buildingItem.moveFace(selectedFace.getPoints(), end.subtract(start));
      }
   }

   private Point3d getPoint(MouseEvent event) {
      // Only the first pick is used, since the loop returns at once. maxDistance is null when the
      // pick carries no item, and otherwise it is the pick distance.
      for (PickedItem pickedItem : mainCanvas.getPickedPoints(event.x, event.y, start)) {
         Vector3d pickedPoint = pickedItem.point();
         Double maxDistance =
            pickedItem.item() == null ? null : pickedItem.distance();
         // The snap also receives selectedFace and start as extra context for snapping relative to
         // the moved face.
         Point3d point = pointSelector.getSnappedPoint(pickedPoint.toPoint(), start, maxDistance,
            null, selectedFace, start);
         screenPoint = mainCanvas.projectWorldToScreen(new Vector3d(point));
         return point;
      }
      screenPoint = null;
      return null;
   }

   @Override
   public void display3d(GL3 gl,
      GlRenderer glRenderer) {
      pointSelector.display3d(gl, glRenderer);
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
      distancePopup.display2d(gc);
   }
}

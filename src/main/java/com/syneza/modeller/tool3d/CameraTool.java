/*
 * Turns mouse presses, drags and wheel events on the 3D canvas into camera orbit, pan, rotate and
 * zoom calls, and turns Ctrl+wheel into clip-plane moves. mousePressed stores the press position,
 * the button and the picked depth under the cursor. mouseDragged reads those stored values, so a
 * drag depends on the press that began it. Every handler ends with a canvas redraw.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.EventBus;
import com.syneza.modeller.MainController;
import com.syneza.modeller.canvas3d.Camera;
import com.syneza.modeller.canvas3d.JoglCanvas;
import com.syneza.modeller.model.Model;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;

public class CameraTool implements Tool3d {
   private final JoglCanvas mainCanvas;
   private final Model model;
   private final Camera camera;
   private int prevX;
   private int prevY;
   /**
    * Button from the last press; SWT numbers the middle button 2 and the right button 3, and drags
    * are routed by this stored value.
    */
   private int button;
   /**
    * Depth under the cursor at the last press or wheel event, or 50 if nothing was picked; it
    * scales pan and zoom.
    */
   private double distance;

   public CameraTool(MainController mainController) {
      this(mainController.getEventBus(), mainController.getMainCanvas());
   }

   public CameraTool(EventBus eventBus, JoglCanvas mainCanvas) {
      this.mainCanvas = mainCanvas;
      model = mainCanvas.getModel();
      camera = mainCanvas.getCamera();
   }

   private void updatePickedDistance(MouseEvent e) {
      Double distance = mainCanvas.getPickedDistance(e.x, e.y);
      // Without a picked depth the fallback of 50 keeps the pan and zoom factors finite and
      // non-zero.
      if (distance == null) {
         this.distance = 50;
      } else {
         this.distance = distance;
      }
   }

   @Override
   public void mousePressed(MouseEvent e) {
      prevX = e.x;
      prevY = e.y;
      button = e.button;
      updatePickedDistance(e);
      // Middle button without Shift starts an orbit around the picked depth; with Shift the drag
      // pans instead, so no orbit is started.
      if (button == 2 && (e.stateMask & SWT.SHIFT) == 0) {
         camera.startOrbit(distance);
      }
      mainCanvas.redraw();
   }

   @Override
   public void mouseReleased(MouseEvent e) {
      camera.stopOrbit();
      mainCanvas.redraw();
   }

   @Override
   public void mouseDragged(MouseEvent e) {
      // Deltas are measured from the previous event, and prevX and prevY are updated after the
      // camera call, so each drag event applies only its own movement.
      int dx = e.x - prevX;
      int dy = e.y - prevY;
      if (button == 2) {
         if ((e.stateMask & SWT.SHIFT) > 0) {
            // Pan scales with depth: a 4-pixel drag at distance 20 passes 80.
            camera.moveCamera(dx * distance, dy * distance);
         } else {
            camera.rotateCamera(dx, dy);
         }
      } else if (button == 3) {
         camera.rotateCamera(dx, dy);
      }
      mainCanvas.redraw();
      prevX = e.x;
      prevY = e.y;
   }

   @Override
   public void mouseWheel(MouseEvent e) {
      if ((e.stateMask & SWT.CTRL) > 0) {
         double clipPosition = model.getClipPosition();
         // Each Ctrl+wheel event moves the clip position by a fixed 0.7, whatever the size of
         // count, and switches clipping on.
         clipPosition += e.count < 0 ? -.7 : .7;
         model.setClipPosition(clipPosition);
         model.setClipActive(true);
      } else {
         updatePickedDistance(e);
         // Zoom step is -count * max(5, distance) / 10; for example count 3 at distance 2 gives -3
         // * 5 / 10 = -1.5, so the floor of 5 keeps steps from shrinking toward zero near
         // surfaces.
         camera.zoomCamera(-e.count * Math.max(5, distance) / 10);
      }
      mainCanvas.redraw();
   }

}

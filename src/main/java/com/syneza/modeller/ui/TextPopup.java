/*
 * Collects typed characters into a small text box anchored at a world point and paints it on an
 * SWT GC. mouseMoved records the latest pointer position; the first keyPressed after that pins
 * textEntryPoint there and starts the text, and subclasses append each key through addCharacter
 * before redraw. display2d projects the anchor to the screen and draws the box. Moving the pointer
 * more than 50 screen units from the anchor clears everything, so typing waits for the next mouse
 * move. Callbacks are stored in textEnteredCallbacks for subclasses.
 */
package com.syneza.modeller.ui;

import com.gsl.gwt.shared.geom.Vector2d;
import com.gsl.gwt.shared.geom.Vector3d;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public abstract class TextPopup<T> {

    protected String text = null;

    protected Vector3d textEntryPoint = null;

    private Vector3d endPoint = null;

    protected List<T> textEnteredCallbacks = new ArrayList<>();

    protected abstract void redraw();

    protected abstract Vector3d projectWorldToScreen(Vector3d worldPoint);

    protected abstract void addCharacter(KeyEvent e);

    /**
     * Gives the point at distance length from startPoint toward endPoint: start (0,0,0), end
     * (3,4,0), length 10 gives direction (0.6,0.8,0) and the result (6,8,0).
     */
    public static Vector3d getEndPointByLength(Vector3d startPoint, Vector3d endPoint, double length) {
        return startPoint.add(endPoint.subtract(startPoint).normalize().multiply(length));
    }

    public void keyPressed(KeyEvent e) {
        if (endPoint != null) {    // If a mouse move has been registered
            // The first key after a mouse move starts the text and pins its anchor; later keys
            // keep that anchor while the pointer stays within range.
            if (text == null) {
                text = "";
                textEntryPoint = endPoint;
            }

            addCharacter(e);

            redraw();
        }
    }

    public void addTextEnteredCallback(T callback) {
        textEnteredCallbacks.add(callback);
    }

    /**
     * Draws nothing until some text is typed. The box's left edge is at the anchor's screen x and
     * its top 20 pixels above it, at least 40 wide with 2 pixels of padding: text of 30x12 gives a
     * 40x16 box.
     */
    public void display2d(GC gc) {
        if ((text != null) && !text.isEmpty()) {
            Point textExtent = gc.textExtent(text);
            Vector3d screenTextCentre = projectWorldToScreen(textEntryPoint);

            int x = (int)screenTextCentre.getX();
            int y = (int)(screenTextCentre.getY() - 20);
            int w = Math.max(40, textExtent.x + 4);
            int h = textExtent.y + 4;

            // Display.getCurrent() is only non-null on the UI thread, so this must be called from
            // there.
            gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
            gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
            gc.fillRectangle(x, y, w, h);
            gc.drawRectangle(x, y, w, h);
            gc.drawText(text, x + 2, y + 2);
        }
    }

    /**
     * Widens the point to 3D, delegates, and narrows the returned anchor or pointer back to 2D.
     */
    public Vector2d mouseMoved(Vector2d endPoint) {
        return new Vector2d(mouseMoved(new Vector3d(endPoint)));
    }

    public Vector3d mouseMoved(Vector3d endPoint) {
        this.endPoint = endPoint;
        // The distance is measured in screen space: with the anchor at (100,100), a pointer at
        // (130,140) is exactly 50 away and keeps the text, while (131,140) clears it.
        if (textEntryPoint != null) {
            Vector3d screenTextEntryPoint = projectWorldToScreen(this.textEntryPoint);
            Vector3d screenEndPoint = projectWorldToScreen(endPoint);
            if (screenTextEntryPoint.subtract(screenEndPoint).length() > 50) {
                clear();
            }
        }

        // Returns the anchor while one exists, otherwise the pointer position just stored.
        if (textEntryPoint != null) {
            return textEntryPoint;
        }

        return endPoint;
    }

    /**
     * Resetting endPoint as well means keys are ignored until the next mouse move.
     */
    public void clear() {
        textEntryPoint = null;
        text = null;
        endPoint = null;
    }
}

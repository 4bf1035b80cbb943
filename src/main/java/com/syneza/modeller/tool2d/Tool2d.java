/*
 * Defines the mouse, key, drawing and cancel callbacks a 2D plan tool can receive. Each defaults
 * to doing nothing, so a tool overrides only the events it uses.
 */
package com.syneza.modeller.tool2d;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public interface Tool2d {
    default void mousePressed(MouseEvent e) {}
    default void mouseReleased(MouseEvent e) {}
    default void mouseDoubleClick(MouseEvent e) {}

    default void mouseMoved(MouseEvent e) {}
    default void mouseDragged(MouseEvent e) {}
    default void mouseWheel(MouseEvent e) {}

    default void keyPressed(KeyEvent e) {}

    default void draw(GC gc) {}
    default void cancel() {}
}

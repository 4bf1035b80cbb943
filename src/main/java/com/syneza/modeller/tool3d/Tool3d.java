/*
 * Declares the mouse, key, cancel and drawing hooks a 3D tool receives, each with an empty
 * default, so a tool overrides only what it handles. Drawing has one 3D pass and two 2D overloads:
 * one takes GL, the other an SWT GC.
 */
package com.syneza.modeller.tool3d;

import com.syneza.modeller.canvas3d.GlRenderer;
import com.jogamp.opengl.GL3;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

public interface Tool3d {
	
	default void mousePressed(MouseEvent e) {}
	default void mouseReleased(MouseEvent e) {}
	default void mouseDoubleClick(MouseEvent e) {}
	default void mouseMoved(MouseEvent e) {}
	default void mouseDragged(MouseEvent e) {}
	default void mouseWheel(MouseEvent e) {}
	
	default void keyPressed(KeyEvent e) {}
	
	default void cancel() {}
	
	default void display3d(GL3 gl, GlRenderer glRenderer) {}
	
	default void display2d(GL3 gl, GlRenderer glRenderer) {}
	
	default void display2d(GC gc) {}
	
}

/*
 * Keeps the editor's faces in an insertion-ordered set, together with view settings: a clip flag
 * and position, and whether interior walls are shown. Selection is stored on each face, so the
 * selection queries scan the whole set and the bulk selection methods set the flag face by face.
 * getVisibleFaces combines each face's own visibility with the interior-wall setting.
 */
package com.syneza.modeller.model;

import com.gsl.gwt.shared.util.ListFunctions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Model {
    /**
     * LinkedHashSet keeps insertion order for iteration and ignores a face that is already
     * present.
     */
    private Set<Face> faces = new LinkedHashSet<>();
    private double clipPosition = 1.1;
    private boolean clipActive = false;
    private boolean interiorWallsVisible = true;

    public Set<Face> getFaces() {
        // Returns the live set, so callers that add or remove through it change the model
        // directly.
        return faces;
    }

    public Set<Face> getVisibleFaces() {
        // A face is kept when it is visible and, while interior walls are hidden, only if it is
        // not interior. For example, a visible interior face drops out after
        // setInteriorWallsVisible(false). The result is a new ordered set, so editing it leaves
        // the model unchanged.
        return new LinkedHashSet<>(ListFunctions.select(faces, face -> face.isVisible() && (interiorWallsVisible || !face.isInterior())));
    }

    public void deselectAll() {
        faces.forEach(face -> face.setSelected(false));
    }

    public boolean isClipActive() {
        return clipActive;
    }

    public void setClipActive(boolean clipActive) {
        this.clipActive = clipActive;
    }

    public double getClipPosition() {
        return clipPosition;
    }

    public void setClipPosition(double clipPosition) {
        this.clipPosition = clipPosition;
    }

    public void addFace(Face face) {
        this.faces.add(face);
    }

    public void setFaces(List<Face> faces) {
        // Clearing and refilling keeps the same set instance, so a set obtained earlier from
        // getFaces stays current; duplicates in the list collapse.
        this.faces.clear();
        this.faces.addAll(faces);
    }

    /**
     * Uses the same filter as getSelectedFaces and differs only in element type, returning faces
     * in set order.
     */
    public List<Selectable> getSelectedItems() {
        List<Selectable> selectedItems = new ArrayList<>();
        faces.forEach(face -> {
            if (face.isSelected()) {
                selectedItems.add(face);
            }
        });
        return selectedItems;
    }

    public List<Face> getSelectedFaces() {
        List<Face> selectedFaces = new ArrayList<>();
        faces.forEach(face -> {
            if (face.isSelected()) {
                selectedFaces.add(face);
            }
        });
        return selectedFaces;

    }

    public void selectAll() {
        faces.forEach(face -> face.setSelected(true));
    }

    public void invertSelection() {
        // Each face's flag is flipped on its own, so selected faces become unselected and the rest
        // become selected.
        faces.forEach(face -> face.setSelected(!face.isSelected()));
    }

    public void setInteriorWallsVisible(boolean interiorWallsVisible) {
        this.interiorWallsVisible = interiorWallsVisible;
    }

    public boolean isInteriorWallsVisible() {
        return interiorWallsVisible;
    }
}

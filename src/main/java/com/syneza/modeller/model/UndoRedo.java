/*
 * Keeps building snapshots for undo and redo. Each state is the building's save output,
 * gzip-compressed into a byte array, and restoring one feeds it back through the building's open.
 * After each save, undo or redo, the last undo entry holds the state just saved or restored. Undo
 * moves that entry to the redo deque and restores the one beneath it; redo restores the newest
 * redo entry and pushes it back onto undo. clearStates seeds the history with the current building
 * as its base state.
 */
package com.syneza.modeller.model;

import com.syneza.modeller.model.building.Building;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class UndoRedo {
    /**
     * When a 101st state is added the oldest is dropped, so at most 99 undo steps are available.
     */
    private static final int MAX_STATES = 100;

    private final Building building;

    record State(String label, byte[] data) {
    }

    private final Deque<State> undoStates = new ArrayDeque<>();
    private final Deque<State> redoStates = new ArrayDeque<>();

    public UndoRedo(Building building) {
        this.building = building;
    }

    public void clearStates() {
        undoStates.clear();
        redoStates.clear();
        saveState("Initial State");
    }

    public void saveState(String label) {
        var state = createState(label);
        // An identical snapshot returns early and leaves the redo history intact. Any real change
        // clears redo, since it starts a new branch.
        if (!undoStates.isEmpty()) {
            var prevState = undoStates.getLast();
            if (Arrays.equals(prevState.data, state.data)) {
                // state is the same as last time, no need to save
                return;
            }
        }
        redoStates.clear();
        undoStates.add(state);
        if (undoStates.size() > MAX_STATES) {
            undoStates.removeFirst();
        }
    }

    public void undo() {
        // The last entry is the current state, so stepping back needs at least two entries.
        if (undoStates.size() <= 1) {
            // no undo possible
            return;
        }
        var currentState = undoStates.removeLast();
        // The current state moves to redo so that redo can return to it.
        redoStates.add(currentState);
        var prevState = undoStates.getLast();
        restoreState(prevState);
    }

    public void redo() {
        if (redoStates.isEmpty()) {
            // no redo possible
            return;
        }
        var currentState = redoStates.removeLast();
        restoreState(currentState);
        // Pushing it back makes it the current state again, so a later undo steps back from it.
        undoStates.add(currentState);
    }

    private State createState(String label) {
        try (var byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Closing the gzip stream first writes its trailer; reading the buffer before that
            // would give incomplete data.
            try (var gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                building.save(gzipOutputStream);
            }
            return new State(label, byteArrayOutputStream.toByteArray());
        } catch (IOException ex) {
            throw new RuntimeException("Error getting current state", ex);
        }
    }

    private void restoreState(State state) {
        try (
                var byteArrayInputStream = new ByteArrayInputStream(state.data);
                var gzipInputStream = new GZIPInputStream(byteArrayInputStream);
        ) {
            // The building reads the decompressed stream, and both streams are closed afterwards.
            building.open(gzipInputStream);
        } catch (IOException ex) {
            throw new RuntimeException("Error applying state", ex);
        }
    }

    /**
     * Total bytes of compressed snapshots in both deques, summed as an int.
     */
    public int getTotalSize() {
        int size = 0;
        for (var state : undoStates) {
            size += state.data.length;
        }
        for (var state : redoStates) {
            size += state.data.length;
        }
        return size;
    }
}

/*
 * Builds a tree item's identity as a two-element list of its first text and its data. It accepts
 * either an SWT TreeItem or the virtual item it wraps, so both give equal lists for the same node.
 */
package com.syneza.modeller.ui;

import java.util.ArrayList;

import org.eclipse.swt.widgets.TreeItem;

class TextAndDataStrategy implements TreeItemIdStrategy {

    /**
     * The SWT item's data must be its VirtualTreeItem.
     */
    @Override
    public Object getId(TreeItem item) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(item.getText());
        list.add(((VirtualTree.VirtualTreeItem) item.getData()).getData());
        return list;
    }

    @Override
    public Object getId(VirtualTree.VirtualTreeItem item) {
        ArrayList<Object> list = new ArrayList<>();
        list.add(item.getText()[0]);
        list.add(item.getData());
        return list;
    }
}

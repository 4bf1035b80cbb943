/*
 * Maps both a live SWT TreeItem and a VirtualTreeItem to a key compared with equals, so
 * VirtualTree can match new items against existing rows.
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.ui.VirtualTree.VirtualTreeItem;

import org.eclipse.swt.widgets.TreeItem;

public interface TreeItemIdStrategy {

	public Object getId(TreeItem item);

	public Object getId(VirtualTreeItem item);

	TreeItemIdStrategy TEXT_STRATEGY = new TextStrategy();
	TreeItemIdStrategy TEXT_AND_DATA_STRATEGY = new TextAndDataStrategy();
}

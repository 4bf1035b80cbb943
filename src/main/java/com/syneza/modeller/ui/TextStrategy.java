/*
 * Identifies tree items by their text; for virtual items only the first column counts, matching
 * TreeItem.getText().
 */
package com.syneza.modeller.ui;

import com.syneza.modeller.ui.VirtualTree.VirtualTreeItem;

import org.eclipse.swt.widgets.TreeItem;

class TextStrategy implements TreeItemIdStrategy {

		@Override
		public Object getId(TreeItem item) {
			return item.getText();
		}

		@Override
		public Object getId(VirtualTreeItem item) {
			return item.getText()[0];
		}
	}

/*
 * Wraps an SWT Tree and rebuilds it from a plain tree of VirtualTreeItem values without recreating
 * rows that still match. refreshItems walks the new items level by level, matching each against
 * the current children by the key from the TreeItemIdStrategy: a match is updated in place and
 * recursed into, a miss gets a new TreeItem, and children left unmatched are disposed. Each
 * TreeItem's data is set to its VirtualTreeItem, which getData unwraps. allItems lists every
 * TreeItem kept or created by the last refresh; the remaining methods forward to the Tree.
 */
package com.syneza.modeller.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class VirtualTree {

	/**
	 * Detached model node: text holds one string per column and data the caller's payload;
	 * VirtualTree reads children directly when rebuilding.
	 */
	public static class VirtualTreeItem {

		private final List<VirtualTreeItem> children = new ArrayList<>();
		private String[] text;
		private Object data;

		public void setText(String... text) {
			this.text = text;
		}

		public String[] getText() {
			return text;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		public void addChild(VirtualTreeItem item) {
			children.add(item);
		}
	}

	private final Tree tree;

	private final TreeItemIdStrategy treeItemIdStrategy;

	/**
	 * Refilled on each refresh in pre-order, each parent before its children.
	 */
	private List<TreeItem> allItems = new ArrayList<>();

	public VirtualTree(Composite parent, int style, TreeItemIdStrategy treeItemIdStrategy) {
		tree = new Tree(parent, style);
		this.treeItemIdStrategy = treeItemIdStrategy;
	}

	public void refreshItems(List<VirtualTreeItem> items) {
		// Redraw is suspended during the rebuild so the tree paints once instead of after every
		// insert.
		tree.setRedraw(false);
		allItems.clear();
		addItems(tree, items);
		tree.setRedraw(true);
	}

	private void addItems(Tree parent, List<VirtualTreeItem> items) {
		// LinkedHashMap keeps the existing children in display order; if two siblings share a key,
		// only the later one stays in the map, so the earlier one is left untouched here.
		Map<Object, TreeItem> itemsById = new LinkedHashMap<>();
		for (TreeItem item : parent.getItems()) {
			itemsById.put(treeItemIdStrategy.getId(item), item);
		}

		for (VirtualTreeItem item : items) {
			TreeItem existingItem = itemsById.get(treeItemIdStrategy.getId(item));
			if (existingItem == null) {
				// New items are appended to the end of the parent, so a new item listed between
				// existing ones appears after them; matched items keep their position.
				TreeItem currentItem = new TreeItem(parent, 0);
				currentItem.setText(item.text);
				currentItem.setData(item);

				addItems(currentItem, item.children);
			} else {
				existingItem.setText(item.text);
				existingItem.setData(item);

				addItems(existingItem, item.children);

				// Removing the matched entry leaves only unmatched children for disposal below; a
				// second new item with the same key then finds no match and gets its own row.
				itemsById.remove(treeItemIdStrategy.getId(item));
			}
		}

		// Remove left over items
		itemsById.values().forEach(staleItem -> staleItem.dispose());
	}

	/**
	 * Same matching as the Tree overload but for a TreeItem's children; it also records the parent
	 * in allItems, which is how every surviving item gets listed.
	 */
	private void addItems(TreeItem parent, List<VirtualTreeItem> items) {
		Map<Object, TreeItem> itemsById = new LinkedHashMap<>();
		allItems.add(parent);
		for (TreeItem item : parent.getItems()) {
			itemsById.put(treeItemIdStrategy.getId(item), item);
		}

		for (VirtualTreeItem item : items) {
			TreeItem existingItem = itemsById.get(treeItemIdStrategy.getId(item));
			if (existingItem != null) {
				existingItem.setText(item.text);
				existingItem.setData(item);

				addItems(existingItem, item.children);

				itemsById.remove(treeItemIdStrategy.getId(item));
			} else {
				TreeItem currentItem = new TreeItem(parent, 0);
				currentItem.setText(item.text);
				currentItem.setData(item);

				addItems(currentItem, item.children);
			}
		}

		// Remove left over items
		itemsById.values().forEach(staleItem -> staleItem.dispose());
	}

	/**
	 * Works only for items built by this class, whose data is a VirtualTreeItem; any other data
	 * throws ClassCastException.
	 */
	public static Object getData(TreeItem item) {
		return ((VirtualTreeItem)item.getData()).getData();
	}

	public void setHeaderVisible(boolean visible) {
        tree.setHeaderVisible(visible);
    }

	public void setLayoutData(Object layoutData) {
	    tree.setLayoutData(layoutData);
    }

	public TreeItem[] getSelection() {
		return tree.getSelection();
	}

	public void addSelectionListener(SelectionListener listener) {
		tree.addSelectionListener(listener);
	}

	public void addMenuDetectListener(MenuDetectListener listener) {
		tree.addMenuDetectListener(listener);
	}

	public void addKeyListener(KeyListener listener) {
		tree.addKeyListener(listener);
	}

	public int getSelectionCount() {
		return tree.getSelectionCount();
	}

	public void setMenu(Menu menu) {
		tree.setMenu(menu);
	}

	public void deselectAll() {
		tree.deselectAll();
	}

	public void showSelection() {
		tree.showSelection();
	}

	public void select(TreeItem item) {
		tree.select(item);
	}

	/**
	 * Returns the live list, which the next refreshItems clears and refills.
	 */
	public List<TreeItem> getAllTreeItems() {
		return allItems;
	}

	public void setEnabled(boolean enabled) {
		tree.setEnabled(enabled);
	}

	public void setSelection(TreeItem[] selection) {
		tree.setSelection(selection);
	}

	public void selectAll() {
		tree.selectAll();
	}

	public Tree getTree() {
		return tree;
	}
}

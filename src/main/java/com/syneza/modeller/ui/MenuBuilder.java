/*
 * Builds a shell's menu bar through chained calls. addMenu starts a drop-down, and the addMenuItem
 * and addSeparator calls that follow go into it. The item modifiers act on whichever item was
 * added last, even if it belongs to an earlier menu.
 */
package com.syneza.modeller.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MenuBuilder {

    private final Shell shell;
    private final Menu menubar;
    /**
     * Target of addMenuItem and addSeparator. It is null until the first addMenu.
     */
    private MenuItem currentMenu;
    /**
     * Target of setAccelerator, setEnabled and setShown. addMenu does not reset it and separators
     * do not replace it.
     */
    private MenuItem currentMenuItem;

    public MenuBuilder(Shell shell) {
        this.shell = shell;
        // When the shell already has a bar, its items are disposed, so building again replaces the
        // menus instead of appending to them.
        if (shell.getMenuBar() == null) {
            menubar = new Menu(shell, SWT.BAR);
            shell.setMenuBar(menubar);
        } else {
            menubar = shell.getMenuBar();
            for (MenuItem item : menubar.getItems()) {
                item.dispose();
            }
        }
    }

    public MenuBuilder addMenu(String menuText) {
        currentMenu = new MenuItem(menubar, SWT.CASCADE);
        currentMenu.setText(menuText);

        Menu menu = new Menu(shell, SWT.DROP_DOWN);
        currentMenu.setMenu(menu);
        return this;
    }

    public MenuBuilder addMenuItem(String menuItemText, Runnable action) {
        if (currentMenu == null) {
            throw new IllegalStateException("No menu added");
        }

        currentMenuItem = new MenuItem(currentMenu.getMenu(), SWT.PUSH);
        currentMenuItem.setText(menuItemText);
        currentMenuItem.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                action.run();
            }
        });
        return this;
    }

    public MenuBuilder addSeparator() {
        if (currentMenu == null) {
            throw new IllegalStateException("No menu added");
        }

        new MenuItem(currentMenu.getMenu(), SWT.SEPARATOR);
        return this;
    }

    public MenuBuilder setAccelerator(int accelerator) {
        if (currentMenuItem == null) {
            throw new IllegalStateException("No menu item added");
        }

        currentMenuItem.setAccelerator(accelerator);
        return this;
    }

    public MenuBuilder setEnabled(boolean enabled) {
        if (currentMenuItem == null) {
            throw new IllegalStateException("No menu item added");
        }

        currentMenuItem.setEnabled(enabled);
        return this;
    }

    public MenuBuilder setShown(boolean shown) {
        if (currentMenuItem == null) {
            throw new IllegalStateException("No menu item added");
        }
        // Hiding disposes the item, which removes it rather than making it invisible. Passing true
        // leaves the item as it is.
        if (!shown) {
            currentMenuItem.dispose();
        }
        return this;
    }

}
